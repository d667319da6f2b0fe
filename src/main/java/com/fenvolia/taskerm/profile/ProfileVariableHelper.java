package com.fenvolia.taskerm.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.util.AppData;
import com.fenvolia.taskerm.util.KeyedItem;
import com.fenvolia.taskerm.util.StringUtils;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileVariableHelper {
    // the name and the description, those that are not empty, joined with " - "
    public static String getTitle(ProfileVariable variable) {
        return CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{StringUtils.nullIfEmpty(variable.getName()), StringUtils.nullIfEmpty(variable.getDescription())}), " - ", "", "", -1, "...", null);
    }

    /**
     * The fallback of the file types: one file, picked the other way than the type's own picker,
     * by the system picker when systemPicker is set, else by the app's own browser. Every caller
     * leaves multiple at its default, false, which is the value passed.
     */
    static Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> pickFileFallback(boolean systemPicker, boolean multiple) {
        return (activity, variable, flag, timeoutMs) -> Dialogs.dialogSelectFile(activity, null, multiple, variable.getValue(), !systemPicker, systemPicker, false, timeoutMs).map(JoinPathsMapper.INSTANCE);
    }

    // the activities of category, by label
    static List<KeyedItem<String, AppData>> getApps(Context context, String category) {
        PackageManager pm = context.getPackageManager();
        List<KeyedItem<String, AppData>> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0))
            apps.add(new KeyedItem<>(info.loadLabel(pm).toString(), new AppData(info.activityInfo.packageName)));
        Collections.sort(apps, (a, b) -> a.getKey().compareToIgnoreCase(b.getKey()));
        return apps;
    }
}
