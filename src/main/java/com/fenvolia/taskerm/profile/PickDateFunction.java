/*
 * Opens a date dialog preset from the variable's stored value and emits the chosen date as text
 * through DateTextMapper; it is the picker behind ProfileVariableType.Date.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.DateValue;
import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.util.StringUtils;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

final class PickDateFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickDateFunction INSTANCE = new PickDateFunction();

    PickDateFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        return invoke(activity, profileVariable, flag.booleanValue(), timeoutMs);
    }

    public final Single<String> invoke(Activity activity, ProfileVariable profileVariable, boolean flag, Long timeoutMs) {
        // The current value is stored as "year-month-day".
        Iterable<String> parts = StringUtils.split(profileVariable.getValue(), new String[]{"-"});
        // Each hyphen-separated part becomes an Integer, or null when it is not a number.
        List<Integer> numbers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
        for (String part : parts) {
            numbers.add(StringsKt.toIntOrNull(part));
        }
        // getOrNull yields null for a missing index, so a value with fewer than three parts has no
        // full date, and any part past the third is ignored.
        Integer year = CollectionsKt.getOrNull(numbers, 0);
        Integer month = CollectionsKt.getOrNull(numbers, 1);
        Integer day = CollectionsKt.getOrNull(numbers, 2);
        // All three numbers must parse or the dialog gets no preset; for example "7-x-3" has a
        // null month and opens without one.
        return Dialogs.dialogPickDate(activity, year != null && month != null && day != null ? new DateValue(year.intValue(), month.intValue(), day.intValue()) : null, ProfileVariableHelper.getTitle(profileVariable)).map(DateTextMapper.INSTANCE);
    }
}
