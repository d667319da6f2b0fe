package com.fenvolia.taskerm.profile;

import android.app.Activity;

import io.reactivex.Single;

import com.fenvolia.oldtaskercompat.actions.GenericActionActivityEditWidgetV2;
import com.fenvolia.taskerm.dialog.Dialogs;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class PickWidgetFunction extends Lambda<Single<String>> implements Function4<Activity, ProfileVariable, Boolean, Long, Single<String>> {
    public static final PickWidgetFunction INSTANCE = new PickWidgetFunction();

    PickWidgetFunction() {
        super(4);
    }

    @Override
    public Single<String> invoke(Activity activity, ProfileVariable profileVariable, Boolean flag, Long timeoutMs) {
        // The widget editor, started without a task around it; its result is read as the type's
        // result parser reads it.
        return Dialogs.startForResult(activity, GenericActionActivityEditWidgetV2.Companion.getIntent(activity, profileVariable.getValue(), null, null, null, null, null),
                GenericActionActivityEditWidgetV2.REQUEST_CODE, WidgetResultParser.INSTANCE);
    }
}
