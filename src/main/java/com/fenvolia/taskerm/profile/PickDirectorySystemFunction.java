package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickDirectorySystemFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickDirectorySystemFunction INSTANCE = new PickDirectorySystemFunction();

    PickDirectorySystemFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // The system's directory picker, opened at the current value; the chosen tree is stored
        // as a path when it is on the primary storage.
        return Dialogs.dialogSelectDirectory(activity, false, profileVariable.getValue(), false, true, timeoutMs);
    }
}
