/*
 * Opens the file selection dialog with the variable's current value and the timeout, and emits the
 * first returned path; ProfileVariableType.FileSystemPicker uses it.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickFileSystemFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickFileSystemFunction INSTANCE = new PickFileSystemFunction();

    PickFileSystemFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        return invoke(activity, profileVariable, flag.booleanValue(), timeoutMs);
    }

    public final Single<String> invoke(Activity activity, ProfileVariable profileVariable, boolean flag, Long timeoutMs) {
        // Same call as PickFilesFunction except for the boolean before the value, which is false
        // here; FirstPathMapper throws on an empty result.
        return Dialogs.dialogSelectFile(activity, null, false, profileVariable.getValue(), false, true, false, timeoutMs).map(FirstPathMapper.INSTANCE);
    }
}
