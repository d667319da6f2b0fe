/*
 * Lets the user tick any number of launcher apps in a dialog from Dialogs.dialogPickItems, and
 * returns their names as one comma-joined String.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.util.AppData;
import com.fenvolia.taskerm.util.KeyedItem;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.List;

final class PickAppsFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickAppsFunction INSTANCE = new PickAppsFunction();

    PickAppsFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // Every ticked app by name, joined with ",".
        return Dialogs.dialogPickItems(activity, ProfileVariableHelper.getTitle(profileVariable), () -> ProfileVariableHelper.getApps(activity, Intent.CATEGORY_LAUNCHER)).map(apps -> {
            // Each ticked item goes through AppsNameMapper in the order the dialog hands them
            // back, so two items mapped to "Clock" and "Maps" give "Clock,Maps".
            List<String> names = new ArrayList<>();
            for (KeyedItem<String, AppData> app : apps)
                names.add(AppsNameMapper.INSTANCE.apply(app));
            // With nothing ticked, the list is empty and TextUtils.join gives an empty String.
            return TextUtils.join(",", names);
        });
    }
}
