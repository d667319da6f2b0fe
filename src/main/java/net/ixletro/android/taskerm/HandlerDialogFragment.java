package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.widget.AbsListView;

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

    private AbsListView listView;
    private Parcelable listState;

    // the list's scroll position survives a recreation: kept here, given back in setListView
    public void restoreState(final Bundle savedInstanceState) {
        listState = savedInstanceState == null ? null : savedInstanceState.getParcelable("listState");
    }

    public void setListView(final AbsListView view) {
        listView = view;
        if (listState != null)
            view.onRestoreInstanceState(listState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listView != null)
            outState.putParcelable("listState", listView.onSaveInstanceState());
    }
}
