/*
 * Lets the user choose one installed home screen app, and returns the String that
 * LauncherNameMapper makes from the chosen item.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;
import android.content.Intent;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickLauncherFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    /**
     * Holds no state, so one shared instance serves every call.
     */
    public static final PickLauncherFunction INSTANCE = new PickLauncherFunction();

    PickLauncherFunction() {
        // Lambda takes the arity, 4, matching invoke's four parameters.
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // The home screen apps, stored by name.
        return Dialogs.dialogPickItem(activity, ProfileVariableHelper.getTitle(profileVariable), () -> ProfileVariableHelper.getApps(activity, Intent.CATEGORY_HOME)).map(LauncherNameMapper.INSTANCE);
    }
}
