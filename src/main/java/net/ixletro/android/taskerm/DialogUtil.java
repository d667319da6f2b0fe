package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtil {
    public static void showMessage(Activity activity, int titleId, String text) {
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
