package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Intent;

// the app's UI; isActive holds while it is in front
public class Main extends Activity {
    // the action to open, as a String index
    public static final String EXTRA_ACTION_INDEX = "actionIndex";
    public static final String EXTRA_TASKER_UI = "taskerUi";
    // the task to open, an int ID
    public static final String EXTRA_TASK_ID = "taskId";
    public static final int LAUNCH_MODE = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;

    private static volatile boolean active = false;

    public static boolean isActive() { return active; }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }
}
