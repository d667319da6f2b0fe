/*
 * Holds the context and the two string resource ids that ProgressDialog2.show resolves into title
 * and message.
 */
package com.fenvolia.taskerm.dialog;

import android.content.Context;

public class ProgressDialogArgs {
    final Context context;
    final int titleRes;
    final int messageRes;

    public ProgressDialogArgs(Context context, int titleRes, int messageRes) {
        this.context = context;
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }
}
