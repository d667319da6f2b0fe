package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

// the app's settings, kept in its default prefs
public class Settings {
    // values of "alarmVisibility", in the order of TimeCondition.AlarmVisibility
    private static final int ALARM_VISIBLE_WHEN_OFF = 1;
    private static final int ALARM_VISIBLE_ALWAYS = 2;

    private static SharedPreferences prefs(Context context) {
        return CollectionUtil.getPrefs(context);
    }

    public static boolean isTipsDisabled(SharedPreferences prefs) {
        return !prefs.getBoolean(PrefKeys.SHOW_TIPS, true);
    }

    // the advanced options of the argument editors
    public static boolean isSettingEnabled(SharedPreferences prefs) {
        return prefs.getBoolean("argEditAdvanced", false);
    }

    public static boolean useAnimations(Context context) {
        return prefs(context).getBoolean("animations", true);
    }

    public static boolean isBottomBarHidden(Context context) {
        return prefs(context).getBoolean("hideBottomBar", false);
    }

    // how actions are rearranged in the task editor; 5 offers a Move item on the selected action
    public static int getActionEditMode(Context context) {
        return prefs(context).getInt("actionEditMode", 0);
    }

    public static boolean shouldReleaseWhenIdle(Context context) {
        return prefs(context).getBoolean("releaseWhenIdle", false);
    }

    public static boolean alarmVisibleAlways(Context context) {
        return prefs(context).getInt("alarmVisibility", 0) == ALARM_VISIBLE_ALWAYS;
    }

    public static boolean alarmVisibleWhenOff(Context context) {
        return prefs(context).getInt("alarmVisibility", 0) == ALARM_VISIBLE_WHEN_OFF;
    }

    // flips a boolean setting, which reads as defaultValue until it is first set
    public static void togglePref(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putBoolean(key, !prefs.getBoolean(key, defaultValue)).apply();
    }

    // settings that name the task follow the new name
    public static void onTaskRenamed(Context context, String oldName, String newName) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (oldName.equals(entry.getValue()))
                editor.putString(entry.getKey(), newName);
        }
        editor.apply();
    }
}
