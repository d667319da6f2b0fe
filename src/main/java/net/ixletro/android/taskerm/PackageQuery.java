package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Which calendar providers the device has, and the clock helpers of the time conditions.
 */
public class PackageQuery {
    // current and pre-2.2 calendar provider authorities
    private static final String[] CALENDAR_AUTHORITIES = { "com.android.calendar", "calendar" };

    public static int getCount() {
        return CALENDAR_AUTHORITIES.length;
    }

    public static boolean isAvailable(PackageManager pm, int index) {
        return pm.resolveContentProvider(CALENDAR_AUTHORITIES[index], 0) != null;
    }

    public static Calendar newCalendar() {
        return Calendar.getInstance();
    }

    /**
     * Minutes since midnight; hours below 0 or above 23 reach into the day before or after.
     */
    public static int toAllMinutes(int hour, int minute) {
        return hour * 60 + minute;
    }

    // in the user's 12 or 24 hour form
    public static String formatHourMinute(Context context, int hour, int minute) {
        Calendar c = newCalendar();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(context).format(c.getTime());
    }

    /**
     * Local time of day as "H.MM", the form a time variable holds.
     */
    public static String millisToHourMinute(long millis) {
        Calendar c = newCalendar();
        c.setTimeInMillis(millis);
        return String.format(Locale.US, "%d.%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    // for logs
    public static String formatMillis(long millis, boolean withDate) {
        return new SimpleDateFormat(withDate ? "yyyy-MM-dd HH:mm:ss" : "HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
