package net.ixletro.android.taskerm;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;

// set-up shared by the app's screens
public class ActivityHelper {
    public static void init(Activity activity, boolean homeAsUp) {
        applyTheme(activity, homeAsUp);
    }

    // the app's theme, and with homeAsUp the action bar's up arrow, which comes as android.R.id.home
    public static void applyTheme(Activity activity, boolean homeAsUp) {
        activity.setTheme(R.style.AppTheme);
        ActionBar bar = activity.getActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    // the item that leaves the screen without saving
    public static void addMenuItems(Activity activity, int cancelId, Menu menu) {
        menu.add(Menu.NONE, cancelId, Menu.NONE, ResourceStrings.getString(activity, R.string.button_label_cancel));
    }
}
