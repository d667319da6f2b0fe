/*
 * Opens the file selection dialog with the variable's current value and the timeout, and emits
 * every returned path joined by commas; ProfileVariableType.FilesSystemPicker uses it.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickFilesFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickFilesFunction INSTANCE = new PickFilesFunction();

    PickFilesFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        return invoke(activity, profileVariable, flag.booleanValue(), timeoutMs);
    }

    public final Single<String> invoke(Activity activity, ProfileVariable profileVariable, boolean flag, Long timeoutMs) {
        // The boolean before the value is true here, its only difference from
        // PickFileSystemFunction, and JoinPathsMapper turns an empty selection into an empty
        // string.
        return Dialogs.dialogSelectFile(activity, null, true, profileVariable.getValue(), false, true, false, timeoutMs).map(JoinPathsMapper.INSTANCE);
    }
}
