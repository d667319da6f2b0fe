/*
 * Opens the time zone dialog and passes its result straight through, unless SdkInfo reports that
 * the picker is skipped; ProfileVariableType.TimeZone uses it.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.util.SdkInfo;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickTimeZoneFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickTimeZoneFunction INSTANCE = new PickTimeZoneFunction();

    PickTimeZoneFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        return invoke(activity, profileVariable, flag.booleanValue(), timeoutMs);
    }

    public final Single<String> invoke(Activity activity, ProfileVariable profileVariable, boolean flag, Long timeoutMs) {
        // In the skipped case no dialog is shown and the Single succeeds at once with an empty
        // string.
        if (SdkInfo.Companion.isTimeZonePickerSkipped()) {
            return Single.just("");
        }
        // No mapper is applied because the dialog already emits a String.
        return Dialogs.dialogPickTimeZone(activity);
    }
}
