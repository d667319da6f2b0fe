package net.ixletro.android.taskerm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.Build;
import android.service.notification.NotificationListenerService;

/**
 * Calls into APIs that older Android versions lack, one nested class per group.
 */
public class ApiCompat {

    /**
     * The public Notification field of that name, or null where this Android has none.
     */
    public static Object getExtra(Notification notification, String fieldName) {
        try {
            return Notification.class.getField(fieldName).get(notification);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static class lollipop {
        public static boolean hasFeatures() {
            return Build.VERSION.SDK_INT >= 21;
        }

        public static int getInterruptionFilter(NotificationListenerService service) {
            return service.getCurrentInterruptionFilter();
        }

        public static void setInterruptionFilter(NotificationListenerService service, int filter) {
            service.requestInterruptionFilter(filter);
        }

        // Rebinding needs Android 7; before that the system rebinds on its own schedule.
        public static void requestRebind(NotificationListenerService service, ComponentName component) {
            if (Build.VERSION.SDK_INT >= 24) {
                NotificationListenerService.requestRebind(component);
            }
        }
    }

    /**
     * Where exact alarms are not allowed (Android 12 on, without the user's leave), each setter
     * falls back to an inexact alarm that may still fire while idle.
     */
    public static class AlarmCompat {
        private static boolean canExact(AlarmManager am) {
            return Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
        }

        public static boolean hasAlarmClock() {
            return Build.VERSION.SDK_INT >= 21;
        }

        public static Object getNextAlarmClock(AlarmManager am) {
            return am.getNextAlarmClock();
        }

        // the intent is also the alarm's show intent, so cancelling that cancels the alarm
        public static void setAlarmClock(AlarmManager am, long at, PendingIntent intent) {
            if (canExact(am))
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, intent), intent);
            else
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
        }

        public static boolean hasExactIdle() {
            return Build.VERSION.SDK_INT >= 23;
        }

        public static void setExactAndAllowWhileIdle(AlarmManager am, int type, long at, PendingIntent intent) {
            if (canExact(am))
                am.setExactAndAllowWhileIdle(type, at, intent);
            else
                am.setAndAllowWhileIdle(type, at, intent);
        }

        public static boolean hasExact() {
            return Build.VERSION.SDK_INT >= 19;
        }

        public static void setExact(AlarmManager am, int type, long at, PendingIntent intent) {
            if (canExact(am))
                am.setExact(type, at, intent);
            else
                am.set(type, at, intent);
        }
    }

    public static class AlarmClockInfoCompat {
        public static PendingIntent getIntent(Object info) {
            return ((AlarmManager.AlarmClockInfo) info).getShowIntent();
        }

        public static long getTriggerTime(Object info) {
            return ((AlarmManager.AlarmClockInfo) info).getTriggerTime();
        }
    }

    public static class Bluetooth {
        // the device type came with Android 4.3
        public static boolean canGetType() {
            return Build.VERSION.SDK_INT >= 18;
        }

        public static int getType(BluetoothDevice device) {
            return device.getType();
        }
    }
}
