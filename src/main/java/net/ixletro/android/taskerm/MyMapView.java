package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

// a map element's view; its scene passes on the lifecycle that a MapView needs from its host
public class MyMapView extends MapView {
    public enum LifecycleEvent { Create, Resume, Pause, Destroy }

    public MyMapView(Context context) {
        super(context);
    }

    // state is the saved state, for Create
    public void onLifecycleEvent(LifecycleEvent event, Bundle state) {
        switch (event) {
            case Create:
                onCreate(state);
                break;
            case Resume:
                onResume();
                break;
            case Pause:
                onPause();
                break;
            default:
                onDestroy();
        }
    }

    // the callback runs on the main thread once the map is ready; never after Destroy
    public void whenMapReady(OnMapReadyCallback callback) {
        getMapAsync(callback);
    }
}
