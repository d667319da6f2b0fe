package net.ixletro.android.taskerm;

import android.content.Context;

// the home-screen widget's set-up; the task editor only asks it for the priority of new tasks
public class TaskerAppWidgetConfigure {
    // 5, what a new task gets, until the user sets another
    public static int getDefaultPriority(Context context) {
        return CollectionUtil.getPrefs(context).getInt("widgetPriority", 5);
    }
}
