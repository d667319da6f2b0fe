/*
 * Returns the String the user types for a scene name, through a text entry dialog titled with the
 * variable's name and description.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickSceneFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickSceneFunction INSTANCE = new PickSceneFunction();

    PickSceneFunction() {
        super(4);
    }

    /**
     * No list of scenes is read here, so the typed text is returned without being checked against
     * existing ones.
     */
    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // The scene is named in full, starting from the current value.
        return Dialogs.dialogEnterText(activity, ProfileVariableHelper.getTitle(profileVariable), profileVariable.getValue());
    }
}
