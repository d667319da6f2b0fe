package net.ixletro.android.taskerm;

import android.graphics.Bitmap;

import java.io.File;

public class BitmapUtil {
    // null when there is no memory for it
    public static Bitmap createBitmap(int width, int height) {
        try {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            Log.warn("BitmapUtil", "createBitmap " + width + "x" + height + ": " + e);
            return null;
        }
    }

    // under the app's folder on external storage; null when there is none
    public static File getTempDir() {
        File dir = CollectionUtil.getDataDir();
        return dir == null ? null : new File(dir, "tmp");
    }
}
