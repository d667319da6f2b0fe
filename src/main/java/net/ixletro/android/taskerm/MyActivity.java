package net.ixletro.android.taskerm;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fenvolia.taskerm.util.PermissionDenied;
import com.fenvolia.taskerm.util.Permissions;

// the base of the app's activities
public class MyActivity extends Activity {
    // tells the user which permission is missing; screens that can do without it override this
    public void onPermissionDenied(Permissions permissions, PermissionDenied status) {
        CollectionUtil.showToast(this, status.getError());
    }

    public static void closeOptionsMenu(Activity activity) {
        activity.closeOptionsMenu();
    }

    // lets go of the drawables and child views under view, so that nothing keeps the activity
    public static void unbindAllReferences(View view) {
        Drawable background = view.getBackground();
        if (background != null)
            background.setCallback(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                unbindAllReferences(group.getChildAt(i));
            if (!(view instanceof AdapterView))
                group.removeAllViews();
        }
    }
}
