package com.fenvolia.taskerm.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.fenvolia.taskerm.rx.RxScheduler;
import com.fenvolia.taskerm.state.State;
import com.fenvolia.taskerm.util.StringHolder;

import io.reactivex.Single;

import net.ixletro.android.taskerm.R;

public class Dialogs {
    /**
     * Asks the user to make this app the assistant. True when the user chose to open the settings;
     * "don't show again" records the message, so stateIn reports it from then on.
     */
    public static Single<Boolean> createAssistantDialog(Activity activity, int messageId, int textRes, int titleRes, int buttonRes, String message) {
        return Single.<Boolean>create(emitter -> new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(message + "\n\n" + activity.getString(textRes))
                .setPositiveButton(buttonRes, (dialog, which) -> emitter.onSuccess(true))
                .setNeutralButton(R.string.button_label_dont_show_again, (dialog, which) -> {
                    State.stateAdd(activity, new StringHolder(message));
                    emitter.onSuccess(false);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> emitter.onSuccess(false))
                .show()).subscribeOn(RxScheduler.mainScheduler);
    }
}
