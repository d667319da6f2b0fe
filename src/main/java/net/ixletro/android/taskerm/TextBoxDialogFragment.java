package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvolia.taskerm.util.TextBoxResult;

/**
 * A dialog built around one text box. The arguments give "title", "neg" (the cancel button) and
 * "flags", a sum of the FLAG_ values that configure the box.
 */
public abstract class TextBoxDialogFragment extends HandlerDialogFragment {
    public static final int FLAG_SINGLE_LINE = 0x1;
    public static final int FLAG_HIDE_TEXT = 0x20;
    public static final int FLAG_DONE_ACTION = 0x800;
    public static final int FLAG_SHOW_KEYBOARD = 0x2000;

    protected int textBoxConfig;

    public TextBoxDialogFragment() {}

    @SuppressLint("ValidFragment")
    public TextBoxDialogFragment(final Handler handler) {
        super(handler);
    }

    public abstract void attach(Activity activity);

    // the arguments survive a recreation, so they are read again rather than the saved state
    protected void restoreArgs(final Bundle savedInstanceState) {
        textBoxConfig = getArguments().getInt("flags", 0);
    }

    protected void setupBuilder(final AlertDialog.Builder builder) {
        builder.setTitle(getArguments().getString("title"));
    }

    protected void finishBuilder(final AlertDialog.Builder builder) {
        final String neg = getArguments().getString("neg");
        if (neg != null)
            builder.setNegativeButton(neg, (dialog, which) -> dialog.cancel());
    }

    // the box has an ID, so the dialog's saved state brings its text back
    protected TextBoxResult createTextBox(final Bundle savedInstanceState, final int config) {
        final EditText box = new EditText(getActivity());
        box.setId(android.R.id.edit);
        return new TextBoxResult(box, (config & FLAG_SHOW_KEYBOARD) == 0 ? null :
                dialog -> dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE));
    }

    protected View wrapTextBox(final TextView box, final String hint) {
        if (hint != null)
            box.setHint(hint);
        final FrameLayout frame = new FrameLayout(getActivity());
        final int pad = (int) (16 * getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad / 2, pad, 0);
        frame.addView(box);
        return frame;
    }

    protected void prepareTextBox(final TextView box) {
        box.setSingleLine((textBoxConfig & FLAG_SINGLE_LINE) != 0);
        if ((textBoxConfig & FLAG_HIDE_TEXT) != 0)
            box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if ((textBoxConfig & FLAG_DONE_ACTION) != 0)
            box.setImeOptions(EditorInfo.IME_ACTION_DONE);
        box.requestFocus();
    }
}
