/*
 * Formats a picked DateValue as year, month and day joined by hyphens, the same separator
 * PickDateFunction splits on when it reads the stored value back.
 */
package com.fenvolia.taskerm.profile;

import com.fenvolia.taskerm.dialog.DateValue;
import com.fenvolia.taskerm.util.BundleUtil;

import io.reactivex.functions.Function;

final class DateTextMapper implements Function<DateValue, String> {
    public static final DateTextMapper INSTANCE = new DateTextMapper();

    DateTextMapper() {
    }

    @Override
    public String apply(DateValue dateValue) {
        return formatDate(dateValue);
    }

    public final String formatDate(DateValue dateValue) {
        // Each part goes through a BundleUtil formatter before joining.
        return BundleUtil.formatYear(dateValue.getYear()) + "-" + BundleUtil.pad2With0(dateValue.getMonth()) + "-" + BundleUtil.pad2With0(dateValue.getDay());
    }
}
