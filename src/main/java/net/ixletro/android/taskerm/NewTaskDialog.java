/*
 * Builds a single-line text dialog that asks for a task name. create packs the title, hint, flags,
 * cancel label and disposable flag into the fragment's arguments, and onCreateDialog builds the
 * AlertDialog from them through the TextBoxDialogFragment helpers. The OK button and the
 * keyboard's done action both go through sendName, which posts the trimmed text to the handler
 * given at construction.
 */
package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.fenvolia.taskerm.util.Callback;
import com.fenvolia.taskerm.util.TextBoxResult;

/**
 * Asks for a new task's name. OK (or the keyboard's done action) sends what 0 with "text", the
 * trimmed name (empty for none: the caller decides whether that is allowed), and "disposable";
 * cancelling sends 99.
 */
public class NewTaskDialog extends TextBoxDialogFragment {

    /**
     * The no-argument form the framework uses when it recreates the fragment.
     */
    public NewTaskDialog() {}

    @SuppressLint("ValidFragment")
    public NewTaskDialog(final Handler handler) {
        super(handler);
    }

    public static NewTaskDialog create(final Activity activity, final Handler handler, final boolean allowUnnamed, final boolean disposable) {
        final NewTaskDialog frag = new NewTaskDialog(handler);

        final Bundle b = new Bundle();
        b.putString("title", ResourceStrings.getString(activity, R.string.pl_new_task));
        // allowUnnamed only picks the hint text; nothing here stops an empty name from being sent.
        b.putString("hint", ResourceStrings.getString(activity, allowUnnamed ? R.string.hint_name_optional : R.string.pl_name));
        b.putInt("flags", FLAG_SINGLE_LINE | FLAG_DONE_ACTION | FLAG_SHOW_KEYBOARD);
        b.putString("neg", ResourceStrings.getString(activity, R.string.button_label_cancel));
        // disposable travels in the arguments, which outlive a recreation, and is copied into
        // every message sendName builds.
        b.putBoolean("disposable", disposable);

        frag.setArguments(b);
        return frag;
    }

    @Override
    public void attach(final Activity activity) {
        attachWithTag(activity, "newtask");
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        restoreArgs(savedInstanceState);

        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        setupBuilder(b);
        final TextBoxResult nameBox = createTextBox(savedInstanceState, textBoxConfig);
        final TextView tv = nameBox.getTextView();
        b.setView(wrapTextBox(tv, getArguments().getString("hint")));
        prepareTextBox(tv);
        b.setPositiveButton(R.string.button_label_ok, (dialog, which) -> sendName(tv));
        finishBuilder(b);

        final AlertDialog d = b.create();
        // Only some text boxes hand back a dialog callback, so null is skipped. When there is one,
        // it gets the created dialog before onCreateDialog returns it.
        final Callback<Dialog> dcb = nameBox.getDialogCallback();
        if (dcb != null)
            dcb.call(d);
        // The done action bypasses the dialog buttons, so this sends the name and dismisses the
        // dialog itself. Returning true consumes the action; any other action returns false and
        // gets the default handling.
        tv.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE)
                return false;
            sendName(tv);
            d.dismiss();
            return true;
        });
        return d;
    }

    private void sendName(final TextView tv) {
        // after a recreation there is no one to tell
        if (handler == null)
            return;
        final Message msg = handler.obtainMessage(0);
        // Whitespace is trimmed, so "  Build  " arrives as "Build" and a name of only spaces
        // arrives as an empty string.
        msg.getData().putString("text", CollectionUtil.getText(tv).trim());
        msg.getData().putBoolean("disposable", getArguments().getBoolean("disposable"));
        handler.sendMessage(msg);
    }
}
