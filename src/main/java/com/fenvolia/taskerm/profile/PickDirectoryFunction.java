/*
 * Opens the directory selection dialog with the variable's current value and the timeout, and
 * emits the chosen path unchanged; ProfileVariableType.Directory uses it as its picker.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickDirectoryFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickDirectoryFunction INSTANCE = new PickDirectoryFunction();

    PickDirectoryFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        return invoke(activity, profileVariable, flag.booleanValue(), timeoutMs);
    }

    public final Single<String> invoke(Activity activity, ProfileVariable profileVariable, boolean flag, Long timeoutMs) {
        // IdentityMapper only fills the map step shared with the other file pickers; the boolean
        // arguments are fixed here.
        return Dialogs.dialogSelectDirectory(activity, false, profileVariable.getValue(), true, false, timeoutMs).map(IdentityMapper.INSTANCE);
    }
}
