package net.ixletro.android.taskerm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * A map, centred on a place ("lat,lng" in degrees) at a zoom level. Markers are kept by the element
 * and put on the map once it is ready. Its value is the centre.
 */
public class MapElement extends SceneElement {
    public enum Control { MoveTo, Zoom }

    // what a control gave: a Boolean, whether it was done
    public static class Result {
        private final Object result;

        Result(Object result) {
            this.result = result;
        }

        public Object getResult() {
            return result;
        }
    }

    private static class GeoMarker {
        final LatLng at;
        final String label;
        Marker shown;

        GeoMarker(LatLng at, String label) {
            this.at = at;
            this.label = label;
        }
    }

    private final ArrayList<GeoMarker> markers = new ArrayList<>();
    private LatLng centre;
    private int zoom;

    public MapElement(ElementType type, ActionBundle b) {
        super(type, b);
        centre = parse(b.getString("ctr"), true);
        zoom = b.getInt("zoom", 10);
    }

    @Override
    public ActionBundle toBundle(int flags) {
        ActionBundle b = super.toBundle(flags);
        b.putString("ctr", getValue(null));
        b.putInt("zoom", zoom);
        return b;
    }

    /**
     * "lat,lng" in degrees, or in millionths of a degree when not inDegrees; null when it isn't
     * a place on earth.
     */
    static LatLng parse(String text, boolean inDegrees) {
        String[] parts = text == null ? new String[0] : text.split(",");
        if (parts.length != 2)
            return null;
        try {
            double div = inDegrees ? 1 : 1e6;
            double lat = Double.parseDouble(parts[0].trim()) / div;
            double lng = Double.parseDouble(parts[1].trim()) / div;
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new LatLng(lat, lng) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected View makeView(Context context) {
        for (GeoMarker m : markers)
            m.shown = null;
        MyMapView map = new MyMapView(context);
        map.onLifecycleEvent(MyMapView.LifecycleEvent.Create, null);
        map.onLifecycleEvent(MyMapView.LifecycleEvent.Resume, null);
        map.whenMapReady(this::applyMarkers);
        return map;
    }

    public MyMapView getMapView() {
        return (MyMapView) view;
    }

    // MoveTo takes "lat,lng" in degrees, Zoom a level from 1 to 21
    public Result control(Control control, String param) {
        if (control == Control.MoveTo) {
            LatLng at = parse(param, true);
            if (at == null)
                return new Result(false);
            centre = at;
        } else {
            Integer level = CollectionUtil.parseInt(param);
            if (level == null || level < 1 || level > 21)
                return new Result(false);
            zoom = level;
        }
        if (view != null)
            getMapView().whenMapReady(this::applyMarkers);
        return new Result(true);
    }

    /**
     * The place is the label, as "lat,lng"; the snippet names the marker. The stand-in map draws
     * no icon, so the icon and colour arguments go unused.
     */
    public boolean addMarker(String label, String snippet, int iconSize, String iconColour, int radius,
                             String fillColour, Drawable icon, boolean inDegrees) {
        LatLng at = parse(label, inDegrees);
        if (at == null)
            return false;
        markers.add(new GeoMarker(at, snippet));
        return true;
    }

    // puts the camera on the centre and the markers not yet there on the map
    public void applyMarkers(GoogleMap map) {
        if (centre != null)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, zoom));
        for (GeoMarker m : markers) {
            if (m.shown == null)
                m.shown = map.addMarker(new MarkerOptions().position(m.at).title(m.label));
        }
    }

    private GeoMarker findAt(String coord) {
        LatLng at = parse(coord, true);
        for (GeoMarker m : markers) {
            if (at != null && Math.abs(m.at.latitude - at.latitude) < 1e-6 && Math.abs(m.at.longitude - at.longitude) < 1e-6)
                return m;
        }
        return null;
    }

    private GeoMarker findLabelled(String label) {
        for (GeoMarker m : markers) {
            if (label.equals(m.label))
                return m;
        }
        return null;
    }

    public boolean hasMarkerAt(String coord) {
        return findAt(coord) != null;
    }

    public boolean hasMarkerLabelled(String label) {
        return findLabelled(label) != null;
    }

    public void deleteMarkerAt(String coord) {
        delete(findAt(coord));
    }

    public void deleteMarkerLabelled(String label) {
        delete(findLabelled(label));
    }

    public void deleteAllMarkers() {
        for (GeoMarker m : new ArrayList<>(markers))
            delete(m);
    }

    private void delete(GeoMarker m) {
        if (m == null)
            return;
        markers.remove(m);
        if (m.shown != null)
            m.shown.remove();
    }

    @Override
    public void destroy() {
        if (view != null)
            getMapView().onLifecycleEvent(MyMapView.LifecycleEvent.Destroy, null);
        super.destroy();
    }

    @Override
    public String getValue(Context context) {
        return centre == null ? null : centre.latitude + "," + centre.longitude;
    }
}
