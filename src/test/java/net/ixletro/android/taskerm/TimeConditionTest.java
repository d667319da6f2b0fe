/*
 * Checks TimeCondition, the from/till/repeat time window of a profile: saving and loading,
 * matching a given Calendar, times read from variables, the next time a check is due, alarm
 * scheduling and text descriptions. matchesTime returns whether the active state changed and
 * leaves the result in active; the matches helper reads that field instead. The 24-hour setting
 * made in setUp is what makes descriptions show times such as 08:00.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.os.Bundle;
import android.provider.Settings.System;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimeConditionTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        System.putString(app.getContentResolver(), System.TIME_12_24, "24");
    }

    private static Calendar at(int hour, int minute) {
        // Only hour and minute are set; the date and seconds stay at the moment of the call, so
        // the next-check tests count days from today.
        Calendar c = PackageQuery.newCalendar();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    /**
     * Fixed from and till times with no repeat.
     */
    private static TimeCondition window(int fh, int fm, int th, int tm) {
        TimeCondition tc = new TimeCondition();
        tc.setFromTime(fh, fm);
        tc.setToTime(th, tm);
        return tc;
    }

    private boolean matches(TimeCondition tc, int hour, int minute, Bundle extras) {
        // The change flag is dropped; tests read active, the current result.
        tc.matchesTime(app, at(hour, minute), extras);
        return tc.active;
    }

    @Test
    public void savedConditionLoadsBackEqual() {
        TimeCondition tc = new TimeCondition();
        tc.setFromTime(8, 0);
        tc.setToVar("%END");
        // Repeat kind 2 counts minutes and kind 1 counts hours, as the descriptions "every 5m" and
        // "every 2h" show.
        tc.setRepeat(2, 20);
        ActionBundle saved = tc.serialize(0);

        // Round-trips through the XML text, not just the bundle object.
        TimeCondition back = new TimeCondition(new ActionBundle(saved.toXml()));

        assertEquals(saved.toXml(), back.serialize(0).toXml());
        assertEquals(8, back.getFromHour());
        assertEquals("%END", back.getToVar());
        assertEquals(20, back.getRepeatValue());
        // copy keeps every field too.
        assertEquals(saved.toXml(), tc.copy().serialize(0).toXml());
    }

    @Test
    public void matchesFixedOvernightRepeatingAndVariableWindows() {
        TimeCondition day = window(8, 0, 17, 0);
        assertTrue(day.matchesTime(app, at(12, 0), null));
        // A second check inside the window returns false because active stays true.
        assertFalse("no change reported", day.matchesTime(app, at(13, 0), null));
        assertFalse(matches(day, 17, 1, null));

        TimeCondition night = window(20, 0, 8, 0);
        // A till time earlier than the from time wraps over midnight: 3:00 and 22:00 are inside,
        // noon is not.
        assertTrue(matches(night, 3, 0, null));
        assertTrue(matches(night, 22, 0, null));
        assertFalse(matches(night, 12, 0, null));

        TimeCondition minutes = window(8, 0, 17, 0);
        minutes.setRepeat(2, 20);
        // A repeat matches only on each step from the start: 8:00 + 2 × 20 min = 8:40 matches, and
        // 8:50 falls between steps.
        assertTrue(matches(minutes, 8, 40, null));
        assertFalse(matches(minutes, 8, 50, null));
        TimeCondition hours = window(9, 15, 23, 0);
        hours.setRepeat(1, 2);
        // 9:15 + 2h = 11:15 matches; 12:15 is off the step.
        assertTrue(matches(hours, 11, 15, null));
        assertFalse(matches(hours, 12, 15, null));
        // a repeat from 23:30 counts on from there after midnight
        TimeCondition late = window(23, 30, 2, 0);
        late.setRepeat(1, 1);
        // 23:30 + 1h = 0:30 matches and 1:00 does not; with 20 minutes, 23:30 + 2 × 20 = 0:10
        // matches and 0:20 does not.
        assertTrue(matches(late, 0, 30, null));
        assertFalse(matches(late, 1, 0, null));
        late.setRepeat(2, 20);
        assertTrue(matches(late, 0, 10, null));
        assertFalse(matches(late, 0, 20, null));

        // Global variables are kept in the "variables" preferences without the % sign, and "9.30"
        // shows a dot works as the separator; the local %end comes from the bundle.
        app.getSharedPreferences("variables", Context.MODE_PRIVATE).edit().putString("START", "9.30").commit();
        Bundle locals = new Bundle();
        locals.putString("%end", "17:00");
        TimeCondition vars = new TimeCondition();
        vars.setFromVar("%START");
        vars.setToVar("%end");
        assertTrue(matches(vars, 9, 30, locals));
        // 9:29 is before the resolved start, and 17:01 is after the resolved end.
        assertFalse(matches(vars, 9, 29, locals));
        assertFalse(matches(vars, 17, 1, locals));
        // matchesVar takes the name without %.
        assertTrue(vars.matchesVar("START"));
    }

    @Test
    public void badOrEpochVariableValues() {
        Bundle locals = new Bundle();
        TimeCondition vars = new TimeCondition();
        vars.setFromVar("%start");
        // 25:00 has an hour out of range, "9" has no minute and "nine.ten" has no digits; each
        // resolves to null and leaves the condition inactive.
        for (String bad : new String[]{"25:00", "9", "nine.ten"}) {
            locals.putString("%start", bad);
            assertNull(bad, vars.resolveFromTime(app, locals));
            assertFalse(bad, matches(vars, 12, 0, locals));
        }
        Calendar noon = at(12, 5);
        // A number of seconds since the epoch is read as that moment, giving back 12:05.
        locals.putString("%start", String.valueOf(noon.getTimeInMillis() / 1000));
        assertArrayEquals(new int[]{12, 5}, vars.resolveFromTime(app, locals));
    }

    @Test
    public void nextCheckTime() {
        Calendar today = PackageQuery.newCalendar();
        TimeCondition day = window(8, 0, 17, 0);
        // Before the window the next check is its start today; inside it, the minute after the
        // end; after it, the start tomorrow.
        assertTime(8, 0, 0, TimeCondition.getNextCalTime(app, at(6, 0), day, 0, 0, null), today);
        assertTime(17, 1, 0, TimeCondition.getNextCalTime(app, at(9, 0), day, 0, 0, null), today);
        assertTime(8, 0, 1, TimeCondition.getNextCalTime(app, at(18, 0), day, 0, 0, null), today);

        day.setRepeat(2, 20);
        // With a 20 minute repeat, 8:45 waits for the 9:00 step, and 9:00 itself gets 9:01.
        assertTime(9, 0, 0, TimeCondition.getNextCalTime(app, at(8, 45), day, 0, 0, null), today);
        assertTime(9, 1, 0, TimeCondition.getNextCalTime(app, at(9, 0), day, 0, 0, null), today);
        // With no condition the given hour and minute are used; 7:30 has passed at 9:00, so the
        // next one is tomorrow.
        assertTime(7, 30, 1, TimeCondition.getNextCalTime(app, at(9, 0), null, 7, 30, null), today);
    }

    private static void assertTime(int hour, int minute, int days, Calendar next, Calendar today) {
        assertEquals(hour, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, next.get(Calendar.MINUTE));
        Calendar day = (Calendar) today.clone();
        day.add(Calendar.DAY_OF_MONTH, days);
        // The day of year tells today from tomorrow.
        assertEquals(day.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void setsExactAlarmsWhenAllowedAndCancelsThem() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        PendingIntent pi = PendingIntent.getService(app, 1, new Intent(app, MonitorService.class), PendingIntent.FLAG_IMMUTABLE);
        long at = java.lang.System.currentTimeMillis() + 60000;

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // With exact alarms allowed and the last flag true, the alarm is set as an alarm clock
        // with AlarmClockInfo.
        TimeCondition.setAlarmWrapper(am, AlarmManager.RTC_WAKEUP, at, pi, true, "test");
        assertNotNull(alarms.peekNextScheduledAlarm().getAlarmClockInfo());
        // cancelAllAlarms removes it from the AlarmManager.
        TimeCondition.cancelAllAlarms(am);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        TimeCondition.setAlarmWrapper(am, AlarmManager.RTC_WAKEUP, at, pi, false, "test");
        // With the flag false the alarm is still exact, but it is not an alarm clock.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.getNextScheduledAlarm().getWindowLengthMs());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // When exact alarms are not permitted, the flag has no effect and an inexact alarm with a
        // heuristic window is set.
        TimeCondition.setAlarmWrapper(am, AlarmManager.RTC_WAKEUP, at, pi, true, "test");
        ShadowAlarmManager.ScheduledAlarm inexact = alarms.getNextScheduledAlarm();
        assertNull(inexact.getAlarmClockInfo());
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, inexact.getWindowLengthMs());
    }

    @Test
    public void exactAlarmFollowsTheVisibilitySetting() {
        // One label per AlarmVisibility value, in ordinal order.
        String[] labels = TimeCondition.getModeLabels(app.getResources());
        assertEquals(TimeCondition.AlarmVisibility.values().length, labels.length);
        assertEquals(app.getString(R.string.ml_clock_alarm_visible_always), labels[TimeCondition.AlarmVisibility.Always.ordinal()]);

        // With the default setting exact alarms are not used. WhenOff allows them only when the
        // second argument is false, and Always allows them in both cases. The setting is stored as
        // the enum ordinal under "alarmVisibility".
        assertFalse(TimeCondition.canUseExactAlarm(app, false));
        CollectionUtil.getPrefs(app).edit().putInt("alarmVisibility", TimeCondition.AlarmVisibility.WhenOff.ordinal()).commit();
        assertTrue(TimeCondition.canUseExactAlarm(app, false));
        assertFalse(TimeCondition.canUseExactAlarm(app, true));
        CollectionUtil.getPrefs(app).edit().putInt("alarmVisibility", TimeCondition.AlarmVisibility.Always.ordinal()).commit();
        assertTrue(TimeCondition.canUseExactAlarm(app, true));
    }

    @Test
    public void descriptionKeepsEveryPartInItsCase() {
        TimeCondition tc = window(8, 0, 17, 0);
        tc.setRepeat(2, 5);
        assertEquals("From 08:00 every 5m till 17:00", tc.getDescription(app));

        tc.setToTime(8, 0);
        // A till time equal to the from time is left out of the text.
        assertEquals("From 08:00 every 5m", tc.getDescription(app));

        // A cleared from time drops the From part.
        tc.clearFromTime();
        tc.setToTime(17, 0);
        tc.setRepeat(0, 0);
        assertEquals("Till 17:00", tc.getDescription(app));

        tc.setFromVar("%START");
        tc.setRepeat(1, 2);
        assertEquals("From %START every 2h till 17:00", tc.getDescription(app));

        TimeCondition zero = window(0, 0, 0, 0);
        zero.setToVar("%END");
        // 00:00 survives serialization as a set time rather than reading as unset.
        assertEquals("From 00:00 till %END", new TimeCondition(zero.serialize(0)).getDescription(app));
    }

    @Test
    public void repeatingConditionsWithoutTimesCompareEqual() {
        TimeCondition a = new TimeCondition();
        TimeCondition b = new TimeCondition();
        for (TimeCondition tc : new TimeCondition[]{a, b}) {
            tc.clearFromTime();
            tc.clearToTime();
            tc.setRepeat(2, 10);
        }
        // Two conditions with only a repeat compare equal both ways, and one without times sorts
        // before a timed one.
        assertEquals(0, a.compareTo(b));
        assertEquals(0, b.compareTo(a));
        TimeCondition timed = window(8, 0, 9, 0);
        assertEquals(-1, a.compareTo(timed));
        assertEquals(1, timed.compareTo(a));
    }
}
