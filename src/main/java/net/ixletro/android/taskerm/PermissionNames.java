/*
 * Holds Android permission strings as constants, so that checks and requests share one spelling.
 */
package net.ixletro.android.taskerm;

public class PermissionNames {
    public static final String STORAGE_READ = "android.permission.READ_EXTERNAL_STORAGE";
    public static final String STORAGE_WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String MEDIA_READ = "android.permission.READ_MEDIA_AUDIO";
    // shared media is written through shared storage
    public static final String MEDIA_WRITE = STORAGE_WRITE;
    public static final String BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION";
    /**
     * Both location permissions in one array, fine first, for code that requests or checks them
     * together.
     */
    public static final String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
}
