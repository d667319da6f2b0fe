package net.ixletro.android.taskerm;

public class LicenceSettings {
    public static final String prefsName = PrefKeys.PREFS_NAME;
    // under the storage dir, for the encrypted key backup
    public static final String licenceDir = "licence";

    public static class Keys {
        // present only while the stored key ("lcl") has been validated
        public static final String licenceKey = "licensed";
        // ms, written once when the app first starts
        public static final String installTime = "installTime";
    }
}
