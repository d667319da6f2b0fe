package net.ixletro.android.taskerm;

// the names of the app's shared-prefs files
public class PreferenceFiles {
    // the default prefs, the file that CollectionUtil.getPrefs and Settings use
    public static final String MAIN = "net.ixletro.android.taskerm_preferences";
}
