/*
 * Formats a picked TimeValue as hour and minute joined by a separator fixed at construction;
 * PickTimeFunction builds one with "." to match how it parses stored values.
 */
package com.fenvolia.taskerm.profile;

import com.fenvolia.taskerm.dialog.TimeValue;
import com.fenvolia.taskerm.util.BundleUtil;

import io.reactivex.functions.Function;

final class TimeTextMapper implements Function<TimeValue, String> {
    private final String separator;

    TimeTextMapper(String separator) {
        this.separator = separator;
    }

    @Override
    public String apply(TimeValue timeValue) {
        return formatTime(timeValue);
    }

    public final String formatTime(TimeValue timeValue) {
        return BundleUtil.pad2With0(timeValue.getHour()) + this.separator + BundleUtil.pad2With0(timeValue.getMinute());
    }
}
