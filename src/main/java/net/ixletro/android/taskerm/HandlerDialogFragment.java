package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * A dialog that reports to a Handler. Cancelling sends what 99. After the system recreates the
 * fragment the handler is gone (null).
 */
public class HandlerDialogFragment extends DialogFragment {
    protected Handler handler;

    public HandlerDialogFragment() {}

    @SuppressLint("ValidFragment")
    public HandlerDialogFragment(final Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        if (handler != null)
            handler.sendEmptyMessage(99);
    }

    public void attachWithTag(final Activity activity, final String tag) {
        show(activity.getFragmentManager(), tag);
    }
}
