/*
 * Opens the image selection dialog with the variable's current value and the timeout and emits one
 * path; ProfileVariableType.Image uses it, and its PermissionGuardFunction wrapper requests
 * permissions first.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickImageFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickImageFunction INSTANCE = new PickImageFunction();

    PickImageFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // Unboxing throws NullPointerException when the Boolean is null.
        return invoke(activity, profileVariable, flag.booleanValue(), timeoutMs);
    }

    /**
     * An empty result makes FirstPathMapper throw NoSuchElementException, so the Single ends with
     * an error.
     */
    public final Single<String> invoke(Activity activity, ProfileVariable profileVariable, boolean flag, Long timeoutMs) {
        // Differs from PickImagesFunction only in the first flag and the mapper. FirstPathMapper
        // reduces the result to one value.
        return Dialogs.dialogSelectImage(activity, false, profileVariable.getValue(), timeoutMs).map(FirstPathMapper.INSTANCE);
    }
}
