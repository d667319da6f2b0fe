/*
 * Shows the calendar dialog, titled from the variable, and emits the chosen calendar through
 * CalendarNameMapper; ProfileVariableType.CalendarName wraps it so that calendar permissions are
 * requested first.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.taskerm.dialog.Dialogs;
import com.fenvolia.taskerm.util.StringUtils;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickCalendarFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickCalendarFunction INSTANCE = new PickCalendarFunction();

    PickCalendarFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        return invoke(activity, profileVariable, flag.booleanValue(), timeoutMs);
    }

    public final Single<String> invoke(Activity activity, ProfileVariable profileVariable, boolean flag, Long timeoutMs) {
        // The title from ProfileVariableHelper goes through StringUtils.toTextValue before the
        // dialog gets it, and the mapper's output becomes the stored string.
        return Dialogs.dialogPickCalendar(activity, StringUtils.toTextValue(ProfileVariableHelper.getTitle(profileVariable))).map(CalendarNameMapper.INSTANCE);
    }
}
