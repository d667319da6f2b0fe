/*
 * Parses the query's start and end as millisecond numbers, asks the calendar provider for the
 * event instances between them sorted by begin time, and turns each row into an
 * OutputCalendarEvents. These go into an OutputBuilder as arrays in a success result, which
 * ActionRegistry then writes as variables.
 */
package com.fenvolia.taskerm.action.app;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Instances;

import com.fenvolia.taskerm.action.TaskerAction;
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction;
import com.fenvolia.taskerm.inputoutput.outputs.OutputBuilder;
import com.fenvolia.taskerm.util.ActionExtensionsKt;
import com.fenvolia.taskerm.util.PermissionResult;
import com.fenvolia.taskerm.util.ResultFactory;

import net.ixletro.android.taskerm.ExecuteService;
import net.ixletro.android.taskerm.TaskAction;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the calendar events that take place between the query's start and end (milliseconds), in
 * the order they begin, into the %ce arrays.
 */
public final class CalendarEventsExecute extends ExecuteAction<CalendarEventsQuery> {
    /**
     * This order is the order of the getString indexes 0 to 7 below; changing one means changing
     * the other.
     */
    private static final String[] COLUMNS = {Instances.TITLE, Instances.DESCRIPTION, Instances.BEGIN, Instances.END,
            Instances.EVENT_LOCATION, Instances.ALL_DAY, Instances.EVENT_TIMEZONE, Instances.AVAILABILITY};

    public CalendarEventsExecute(ExecuteService service, TaskAction action, Bundle taskVars, TaskerAction<CalendarEventsQuery, ?, ?> actionBase) {
        super(service, action, taskVars, actionBase);
    }

    @Override
    public PermissionResult execute(CalendarEventsQuery query) {
        long start, end;
        try {
            // A missing arg reaches here as null and also throws NumberFormatException, so
            // "tomorrow" and an empty start both end in the error.
            start = Long.parseLong(query.getStartTime());
            end = Long.parseLong(query.getEndTime());
        } catch (NumberFormatException e) {
            return ResultFactory.error("Start and end must be times in milliseconds: " + query.getStartTime() + ", " + query.getEndTime());
        }
        Uri.Builder uri = Instances.CONTENT_URI.buildUpon();
        // Instances URIs take begin then end as path segments, so the two appends must keep this
        // order.
        ContentUris.appendId(uri, start);
        ContentUris.appendId(uri, end);
        List<OutputCalendarEvents> events = new ArrayList<>();
        // try-with-resources closes the cursor; a null cursor gives no events.
        try (Cursor cursor = getContext().getContentResolver().query(uri.build(), COLUMNS, null, null, Instances.BEGIN)) {
            while (cursor != null && cursor.moveToNext())
                events.add(new OutputCalendarEvents(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7)));
        }
        OutputBuilder outputs = new OutputBuilder();
        // A zero-length array of the output class's component type makes toArray return that
        // element type instead of Object[].
        outputs.addAsArrays(getContext(), events.toArray((Object[]) Array.newInstance(query.getOutputClass().getComponentType(), 0)));
        return ActionExtensionsKt.toSuccessResult(outputs);
    }
}
