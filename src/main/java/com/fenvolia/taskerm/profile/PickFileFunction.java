/*
 * Opens the file selection dialog with the variable's current value and the timeout, then keeps
 * the first returned path; ProfileVariableType.File uses it.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickFileFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickFileFunction INSTANCE = new PickFileFunction();

    PickFileFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        return invoke(activity, profileVariable, flag.booleanValue(), timeoutMs);
    }

    public final Single<String> invoke(Activity activity, ProfileVariable profileVariable, boolean flag, Long timeoutMs) {
        // Its call differs from PickFileSystemFunction's only in the two booleans after the value,
        // true and false here instead of false and true; an empty result makes FirstFileMapper
        // throw.
        return Dialogs.dialogSelectFile(activity, null, false, profileVariable.getValue(), true, false, false, timeoutMs).map(FirstFileMapper.INSTANCE);
    }
}
