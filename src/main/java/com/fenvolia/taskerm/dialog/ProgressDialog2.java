package com.fenvolia.taskerm.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import net.ixletro.android.taskerm.R;

/**
 * A progress dialog that may be shown and dismissed from any thread: both are posted to the main
 * thread, in order, so a dismiss never runs before its show.
 */
public class ProgressDialog2 {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog dialog;

    public static ProgressDialog2 show(ProgressDialogArgs args) {
        ProgressDialog2 progress = new ProgressDialog2();
        mainHandler.post(() -> progress.dialog = ProgressDialog.show(args.context,
                args.context.getString(args.titleRes), args.context.getString(args.messageRes), true));
        return progress;
    }

    public void dismiss() {
        mainHandler.post(() -> dialog.dismiss());
    }

    // a message under the app's name
    public static ProgressDialog2 show(Activity activity, int messageRes) {
        return show(new ProgressDialogArgs(activity, R.string.app_name, messageRes));
    }
}
