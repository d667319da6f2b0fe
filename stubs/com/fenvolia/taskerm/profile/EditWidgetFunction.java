// Stands in for src/main/java/com/fenvolia/taskerm/profile/EditWidgetFunction.java until the action
// editor ActionEdit (issue 5) is in the build: ProfileVariableType names it, and the real file
// needs ActionEdit. With no ActionEdit there is no task around the value, so this does what the
// real one does from any other activity. Delete it when the real file leaves the exclude list.
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import com.fenvolia.oldtaskercompat.actions.GenericActionActivityEditWidgetV2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class EditWidgetFunction implements Function2<Activity, String, Unit> {
    public static final EditWidgetFunction INSTANCE = new EditWidgetFunction();

    @Override
    public Unit invoke(Activity activity, String value) {
        GenericActionActivityEditWidgetV2.Companion.start(activity, value, null, null, null, null, null);
        return Unit.INSTANCE;
    }
}
