package net.ixletro.android.taskerm;

import android.app.Notification;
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
}
