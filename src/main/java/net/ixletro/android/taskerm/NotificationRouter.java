/*
 * A static meeting point between the notification listener service and the rest of the app. route
 * and routeRemoved wrap the fields the service has already extracted in a NotificationEvent and
 * post it on RxRegistry. A posted notification passes isNew through, while a removal sets removed
 * true and isNew false. The listener, filter and enabled state are volatile statics, so a write
 * from the service's thread is seen by callers on other threads.
 */
package net.ixletro.android.taskerm;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import com.fenvolia.taskerm.helper.MediaControlRequest;
import com.fenvolia.taskerm.notification.MediaNotification;
import com.fenvolia.taskerm.rx.RxRegistry;

/**
 * Hands what the listener service sees to the app's notification event on the event bus, and
 * gives the rest of the app the live listener for the interruption filter and media control.
 */
public class NotificationRouter {

    /**
     * Implemented by the live listener service and registered through setListener. Other code
     * reaches the interruption filter and media control through getListener.
     */
    public interface NotificationRouterListener {
        // -1 when the filter can't be read
        int interfaceGetCurrentInterruptFilter();

        void interfaceRequestInterruptFilter(int filter);

        boolean controlMedia(MediaControlRequest request);

        MediaNotification getSuitableForMediaControl();
    }

    /**
     * The app's notification event, posted once for each routed notification. A removed one is
     * never new.
     */
    public static class NotificationEvent {
        public final String packageName;
        public final String title;
        public final String text;
        public final String subText;
        public final String messages;
        public final String extraInfo;
        public final String category;
        public final boolean isNew;
        public final boolean removed;

        NotificationEvent(String packageName, String title, String text, String subText, String messages, String extraInfo, String category, boolean isNew, boolean removed) {
            this.packageName = packageName;
            this.title = title;
            this.text = text;
            this.subText = subText;
            this.messages = messages;
            this.extraInfo = extraInfo;
            this.category = category;
            this.isNew = isNew;
            this.removed = removed;
        }
    }

    /**
     * Labels of the categories a notification can give, in Notification.CATEGORY_* order.
     */
    public static final int[] categoryLabels = new int[] {
            R.string.ncat_alarm, R.string.ncat_call, R.string.ncat_email, R.string.ncat_err,
            R.string.ncat_event, R.string.ncat_msg, R.string.ncat_progress, R.string.ncat_promo,
            R.string.ncat_recommendation, R.string.ncat_service, R.string.ncat_social,
            R.string.ncat_status, R.string.ncat_sys, R.string.ncat_transport
    };

    private static volatile NotificationRouterListener listener;
    /**
     * The interruption filter last stored through setFilter; 0 until the first call.
     */
    private static volatile int filter;
    /**
     * Starts true and stays true until setEnabled(false) is called.
     */
    private static volatile boolean enabled = true;

    /**
     * Null while no listener service is alive.
     */
    public static NotificationRouterListener getListener() {
        return listener;
    }

    public static void setListener(NotificationRouterListener newListener) {
        listener = newListener;
    }

    public static int getFilter() {
        return filter;
    }

    public static void setFilter(int newFilter) {
        filter = newFilter;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean supportsCategory() {
        // Notification categories arrived in API 21, so earlier devices never report one.
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isTaskerNotification(Context context, String packageName) {
        // Compares with the app's own package name, so notifications this app posted are
        // recognised; a null packageName gives false.
        return context.getPackageName().equals(packageName);
    }

    public static void route(Context context, String packageName, Notification notification, String title, String text, String subText, String messages, String extraInfo, String category, boolean isNew) {
        // Each call posts a fresh event, so the same notification routed twice reaches subscribers
        // twice.
        RxRegistry.INSTANCE.post(new NotificationEvent(packageName, title, text, subText, messages, extraInfo, category, isNew, false));
    }

    public static void routeRemoved(Context context, String packageName, String title, String text, String subText, String messages, String extraInfo, String category) {
        // A removal carries no Notification object, only the last fields extracted from it.
        RxRegistry.INSTANCE.post(new NotificationEvent(packageName, title, text, subText, messages, extraInfo, category, false, true));
    }
}
