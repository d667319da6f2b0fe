/*
 * Opens the image selection dialog with the variable's current value and the timeout, and emits
 * every chosen path in one comma-separated string; ProfileVariableType.Images uses it.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickImagesFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickImagesFunction INSTANCE = new PickImagesFunction();

    PickImagesFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // Unboxing throws NullPointerException when the Boolean is null.
        return invoke(activity, profileVariable, flag.booleanValue(), timeoutMs);
    }

    /**
     * Unlike the single-image picker, an empty selection yields an empty string instead of an
     * error.
     */
    public final Single<String> invoke(Activity activity, ProfileVariable profileVariable, boolean flag, Long timeoutMs) {
        // Passes true as the first flag where PickImageFunction passes false, and joins all
        // results with JoinPathsMapper.
        return Dialogs.dialogSelectImage(activity, true, profileVariable.getValue(), timeoutMs).map(JoinPathsMapper.INSTANCE);
    }
}
