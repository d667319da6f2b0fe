package net.ixletro.android.taskerm;

import android.content.Context;
import android.widget.Toast;

public class CollectionUtil {
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static int hashOf(String text) {
        return text == null ? 0 : text.hashCode();
    }
}
