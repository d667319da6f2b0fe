package com.fenvolia.taskerm.util;

import android.app.Dialog;
import android.widget.TextView;

// a text box made for a dialog, with what to do to the dialog once it is created (or null)
public class TextBoxResult {
    private final TextView textView;
    private final Callback<Dialog> dialogCallback;

    public TextBoxResult(final TextView textView, final Callback<Dialog> dialogCallback) {
        this.textView = textView;
        this.dialogCallback = dialogCallback;
    }

    public TextView getTextView() { return textView; }
    public Callback<Dialog> getDialogCallback() { return dialogCallback; }
}
