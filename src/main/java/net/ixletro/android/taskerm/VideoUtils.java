package net.ixletro.android.taskerm;

import android.net.Uri;
import android.text.TextUtils;

public class VideoUtils {
    // a video reference is a path or a URI; with checkExists a local one must also be there
    public static boolean isValid(final String uri, final boolean checkExists) {
        if (TextUtils.isEmpty(uri))
            return false;
        return !checkExists || UriUtils.exists(Uri.parse(uri));
    }
}
