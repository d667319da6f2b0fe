/*
 * Names the app's prefs file and the key for the show-tips setting.
 */
package net.ixletro.android.taskerm;

public class PrefKeys {
    public static final String PREFS_NAME = "net.ixletro.android.taskerm.prefs";
    public static final String SHOW_TIPS = "showTips";
}
