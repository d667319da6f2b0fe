package com.fenvolia.taskerm.profile;

import android.app.Activity;
import android.content.Intent;

import com.fenvolia.oldtaskercompat.actions.GenericActionActivityEditWidgetV2;

import kotlin.jvm.functions.Function3;

/**
 * Reads the edited value out of the widget editor's result. Another request's result, or an edit
 * that was cancelled, gives null.
 */
final class WidgetResultParser implements Function3<Integer, Integer, Intent, String> {
    public static final WidgetResultParser INSTANCE = new WidgetResultParser();

    WidgetResultParser() {
    }

    @Override
    public String invoke(Integer requestCode, Integer resultCode, Intent data) {
        if (requestCode != GenericActionActivityEditWidgetV2.REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null)
            return null;
        return data.getStringExtra(GenericActionActivityEditWidgetV2.EXTRA_VALUE);
    }
}
