package com.fenvolia.taskerm.dialog;

import android.app.Dialog;

public class DialogExt {
    // null is allowed: a button click closes its AlertDialog itself and passes none
    public static void dismiss(final Dialog dialog, final boolean cancel) {
        if (dialog == null)
            return;
        if (cancel)
            dialog.cancel();
        else
            dialog.dismiss();
    }
}
