/*
 * Opens the widget editor for a widget variable; ProfileVariableType.WidgetV2 registers it as its
 * edit handler, and invoke returns Unit after the start call.
 */
package com.fenvolia.taskerm.profile;

import android.app.Activity;

import com.fenvolia.oldtaskercompat.actions.GenericActionActivityEditWidgetV2;
import com.fenvolia.taskerm.helper.actions.ActionEditHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import net.ixletro.android.taskerm.ActionEdit;

final class EditWidgetFunction extends Lambda<Unit> implements Function2<Activity, String, Unit> {
    public static final EditWidgetFunction INSTANCE = new EditWidgetFunction();

    EditWidgetFunction() {
        super(2);
    }

    @Override
    public Unit invoke(Activity activity, String value) {
        editWidget(activity, value);
        return Unit.INSTANCE;
    }

    public final void editWidget(Activity activity, String value) {
        ActionEditHelper helper = null;
        // Any other activity type, or an ActionEdit whose actionHelper is null, leaves helper
        // null, so every context argument below becomes null.
        ActionEdit actionEdit = activity instanceof ActionEdit ? (ActionEdit) activity : null;
        if (actionEdit != null) {
            helper = actionEdit.actionHelper;
        }
        // The fifth argument is always null; the others come from the helper in the order task,
        // project, profile, scene.
        GenericActionActivityEditWidgetV2.Companion.start(activity, value, helper != null ? helper.getTask() : null, helper != null ? helper.getProject() : null, null, helper != null ? helper.getProfile() : null, helper != null ? helper.getScene() : null);
    }
}
