package net.ixletro.android.taskerm;

import android.net.Uri;

import com.fenvolia.taskerm.util.TaskerApp;

import java.io.File;
import java.io.InputStream;

public class UriUtils {
    /**
     * A file URI (or a bare path) must name an existing file, and a content or resource URI must
     * open. A network URI can't be checked here, so it counts as present.
     */
    public static boolean exists(final Uri uri) {
        final String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file"))
            return uri.getPath() != null && new File(uri.getPath()).exists();
        if (!scheme.equals("content") && !scheme.equals("android.resource"))
            return true;
        try (InputStream in = TaskerApp.get().getContentResolver().openInputStream(uri)) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }
}
