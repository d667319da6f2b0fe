/*
 * Offers the two fixed choices "on" and "off" in a string pick dialog, and returns the chosen one
 * unchanged.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;

final class PickOnOrOffFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    /**
     * Holds no state, so the single instance is shared.
     */
    public static final PickOnOrOffFunction INSTANCE = new PickOnOrOffFunction();

    PickOnOrOffFunction() {
        // The 4 is the arity Kotlin's Lambda reports, one for each invoke parameter.
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // the value is stored as the English word, whatever the language of the device
        return Dialogs.dialogPickString(activity, ProfileVariableHelper.getTitle(profileVariable), () -> Arrays.asList("on", "off"));
    }
}
