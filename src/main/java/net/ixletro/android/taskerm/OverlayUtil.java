package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Build;

import com.fenvolia.taskerm.util.Permissions;

public class OverlayUtil {
    // drawing over other apps needs the user's consent from Android 6 on
    public static boolean needsPermissionCheck() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean canDrawOverlays(Context context) {
        return Permissions.forOverlay(context).isGranted();
    }
}
