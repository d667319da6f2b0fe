/*
 * Opens a time dialog preset from the variable's stored value and titled from its name and
 * description, then emits the result as text through TimeTextMapper; ProfileVariableType.Time uses
 * it.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.dialog.TimeValue;
import com.fenvolia.taskerm.util.StringUtils;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

final class PickTimeFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickTimeFunction INSTANCE = new PickTimeFunction();

    PickTimeFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        return invoke(activity, profileVariable, flag.booleanValue(), timeoutMs);
    }

    public final Single<String> invoke(Activity activity, ProfileVariable profileVariable, boolean flag, Long timeoutMs) {
        // The current value is stored as "hour.minute".
        Iterable<String> parts = StringUtils.split(profileVariable.getValue(), new String[]{"."});
        // Each dot-separated part becomes an Integer, or null when it does not parse.
        List<Integer> numbers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
        for (String part : parts) {
            numbers.add(StringsKt.toIntOrNull(part));
        }
        // getOrNull gives null for a missing part, and anything after the minute is ignored.
        Integer hour = CollectionsKt.getOrNull(numbers, 0);
        Integer minute = CollectionsKt.getOrNull(numbers, 1);
        // Both numbers must parse for a preset, so "9.x" opens without one. The title joins the
        // non-empty name and description with " - ", so a name "Wake" alone gives "Wake". The
        // mapper uses "." so its output splits back the same way.
        return Dialogs.dialogPickTime(activity, hour != null && minute != null ? new TimeValue(hour.intValue(), minute.intValue()) : null, CollectionsKt.joinToString(CollectionsKt.listOfNotNull(new String[]{StringUtils.nullIfEmpty(profileVariable.getName()), StringUtils.nullIfEmpty(profileVariable.getDescription())}), " - ", "", "", -1, "...", null)).map(new TimeTextMapper("."));
    }
}
