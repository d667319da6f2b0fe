/*
 * Listens for status-bar notifications and passes each post and removal to NotificationRouter,
 * along with title, text, subtext, messages, extra lines and category extracted from the
 * notification. A set of "package:id" keys records what has been seen, so each post can be flagged
 * as new or as an update. The set is rebuilt from active notifications on connect, grows on post,
 * shrinks on removal and is cleared on disconnect and destroy, always under its own lock. The
 * constructor registers the service as the router's listener to serve filter, hint and media
 * requests. On connect it also subscribes to the Rx registry, which delivers channel-modify
 * requests.
 */
package net.ixletro.android.taskerm;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.fenvolia.taskerm.helper.MediaControlRequest;
import com.fenvolia.taskerm.helper.NotificationHelper;
import com.fenvolia.taskerm.notification.ChannelManager;
import com.fenvolia.taskerm.notification.ChannelModifyRequest;
import com.fenvolia.taskerm.notification.MediaNotification;
import com.fenvolia.taskerm.rx.EventBusRxSubscription;
import com.fenvolia.taskerm.rx.RxRegistry;
import com.fenvolia.taskerm.rx.RxScheduler;
import com.fenvolia.taskerm.util.ServiceUtils;

import java.util.HashSet;

public class NotificationListenerService extends android.service.notification.NotificationListenerService  implements NotificationRouter.NotificationRouterListener {
    /**
     * Guarded by synchronizing on the set itself, because fillCurrentNotifications runs on a
     * background thread while the system callbacks touch it too.
     */
    private HashSet<String> currentNotifications = new HashSet<>();

    private NotificationHelper notificationHelper;

    public NotificationListenerService() {
        super();
        notificationHelper = new NotificationHelper(this);
        // Registered at construction, before onCreate, and unregistered in onDestroy, so the
        // router can reach this service for its whole lifetime.
        NotificationRouter.setListener(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationHelper.start();
    }

    @Override
    public void onListenerConnected () {
        Log.info("NLI", "connected");
        RxScheduler
                .subscribe(RxRegistry.register(this),this);
        RxScheduler
                .runInBackground(this::fillCurrentNotifications);
    }

    @Override
    public void onDestroy() {
        ServiceUtils.cleanup(this, "NLI");
        NotificationRouter.setListener(null);
        emptyCurrentNotifications();
        notificationHelper.stop();
        super.onDestroy();
    }


    @Override
    public void onListenerDisconnected() {
        RxRegistry.unregister(this);
        emptyCurrentNotifications();
        Log.debug("NLI","disconnected, trying rebind");
        // After a disconnect, asks the system to bind this same service class again.
        ApiCompat.lollipop.requestRebind(this, new ComponentName(this.getPackageName(), this.getClass().getName()));
    }

    @Override
    public int interfaceGetCurrentInterruptFilter() {
        Log.info("NLI", "get current filter");
        // Stays -1 when the lollipop features check fails, so callers get -1 instead of a real
        // filter value.
        int filter = -1;
        if (ApiCompat.lollipop.hasFeatures()) {
            Log.info("NLI", "have lollipop features");
            filter = ApiCompat.lollipop.getInterruptionFilter(this);
        }
        return filter;
    }

    @Override
    public void interfaceRequestInterruptFilter(int filter) {
        Log.info("NLI", "set current filter to " + filter);
        if (ApiCompat.lollipop.hasFeatures()) {
            Log.info("NLI", "have lollipop features");
            ApiCompat.lollipop.setInterruptionFilter(this, filter);
        }
    }

    public void interfaceRequestListenerHints(int hints) {
        Log.info("NLI", "set current listener hints to " + hints);
        // Without the lollipop features the hints are only logged and never requested.
        if (!ApiCompat.lollipop.hasFeatures()) {
            Log.info("NLI", "doesn't have lollipop features");
            return;
        }

        requestListenerHints(hints);
    }

    @Override
    public boolean controlMedia(MediaControlRequest request) {
        return notificationHelper.handleMediaControl(request);
    }

    @Override
    public MediaNotification getSuitableForMediaControl() {
        return notificationHelper.findMediaNotification(this.getActiveNotifications());
    }

    private boolean isNew(String packageName, int id) {
        synchronized (currentNotifications) {
            // True when the key is absent, so the first post of a package and id pair counts as
            // new, and later posts with that pair count as updates until it is removed.
            return !currentNotifications.contains(makeKey(packageName, id));
        }
    }

    private void emptyCurrentNotifications() {
        synchronized (currentNotifications) {
            currentNotifications.clear();
        }
    }

    private void fillCurrentNotifications() {
        synchronized (currentNotifications) {
            currentNotifications.clear();

            // If either exception is thrown, sbns stays null and the set is left empty after the
            // clear.
            StatusBarNotification[] sbns = null;
            try {
                sbns = this.getActiveNotifications();
            } catch (SecurityException e) {
                Log.debug("NLI", "security exception accessing active notifications");
            } catch (Resources.NotFoundException e) {
                Log.error("NLI", "couldn't access active notifications", e);
            }
            if (sbns != null) {
                for (StatusBarNotification sbn : sbns) {
                    this.addCurrentNotification(sbn.getPackageName(), sbn.getId());
                }
            }
        }
    }

    private void addCurrentNotification(String packageName, int id) {
        synchronized (currentNotifications) {
            currentNotifications.add(makeKey(packageName, id));
        }
    }

    private void removeCurrentNotification(String packageName, int id) {
        synchronized (currentNotifications) {
            final String key = makeKey(packageName, id);
            if (currentNotifications.contains(key)) {
                currentNotifications.remove(key);
            }
        }
    }

    /**
     * Package "com.x" with id 5 gives "com.x:5".
     */
    private String makeKey(String packageName, int id) {
        return packageName + ":" + id;
    }

    @Override
    public void onInterruptionFilterChanged(int interruptionFilter) {
        Log.info("NLI", "filter changed to " + interruptionFilter);

        // The previous filter is read before it is overwritten, so the broadcast can carry both
        // the old and the new value.
        int lastFilter = NotificationRouter.getFilter();

        NotificationRouter.setFilter(interruptionFilter);

        Intent intent = new Intent("net.ixletro.android.tasker.NSI.ACTION_FILTER_CHANGED");
        intent.putExtra("last", lastFilter);
        // The "new" extra is read back from the system through ApiCompat rather than taken from
        // the callback argument.
        intent.putExtra("new", ApiCompat.lollipop.getInterruptionFilter(this));
        // Setting the package limits delivery of the broadcast to receivers inside this app.
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    private String getBundleStringIfPresent(Bundle extras, String key) {
        String value = null;
        // A missing key, a null value, or a toString that throws all give null; only an exact
        // String is cast, so any other type, such as a styled CharSequence, goes through toString.
        if (extras.containsKey(key)) {
            Object o = extras.get(key);
            if (o != null) {
                if (o.getClass() == String.class) {
                    value = (String) o;
                } else {
                    try {
                        value = o.toString();
                    } catch (Exception e) {
                        Log.error("NLI", key + ": expected String, got " + o.getClass() + " and couldn't convert", e);
                    }
                }
            }
        }
        return value;
    }

    // Returns { title, text, subText, messages, extra info, category }
    private String[] getValuesFromSBN(StatusBarNotification sbn) {
        // Every field starts as null, and any that no source fills is passed on as null.
        String title = null;
        String text = null;
        String subText = null;
        String extraInfo = null;
        String messages = null;
        String category = null;

        Notification n = sbn.getNotification();

        if (NotificationRouter.supportsCategory()) {
            final Object o = ApiCompat.getExtra(n, "category");
            if (o != null) category = (String) o;
        }

        Bundle extras = n.extras;
        if (extras != null) {
            // The helper sees the raw extras before any values are read from them.
            notificationHelper.processExtras(sbn, extras);

            title = getBundleStringIfPresent(extras, Notification.EXTRA_TITLE);
            text = getBundleStringIfPresent(extras, Notification.EXTRA_TEXT);
            subText = getBundleStringIfPresent(extras, Notification.EXTRA_SUB_TEXT);

            StringBuilder extraLines = new StringBuilder();

            // Nonempty values for these keys are appended to extraLines in this array order, each
            // with a newline separator.
            String[] bigTextKeys = new String[] {
                    Notification.EXTRA_TITLE_BIG,
                    Notification.EXTRA_CONVERSATION_TITLE,
                    Notification.EXTRA_BIG_TEXT,
                    Notification.EXTRA_SUMMARY_TEXT,
                    Notification.EXTRA_INFO_TEXT,
            };

            for (String key : bigTextKeys) {
                if (extras.containsKey(key)) {
                    CharSequence extraText = extras.getCharSequence(key);
                    if (extraText != null && !TextUtils.isEmpty(extraText)) {
                        CollectionUtil.appendWithSeparator(extraLines, extraText.toString(), '\n');
                    }
                }
            }

            // If the value can't be read as a String array, it is read as a CharSequence array.
            if (CollectionUtil.getSdkVersion() >= 19) {
                String[] keys = new String[]{
                        Notification.EXTRA_TEXT_LINES,
                        Notification.EXTRA_PEOPLE,
                };

                for (String key : keys) {
                    if (extras.containsKey(key)) {
                        CharSequence[] lines;
                        try {
                            lines = extras.getStringArray(key);
                        } catch (Exception e) {
                            lines = extras.getCharSequenceArray(key);
                        }
                        // Bundle.getStringArray returns null instead of throwing when the stored
                        // value is a CharSequence array, so this null check is the fallback that
                        // normally handles that case.
                        if (lines == null) lines = extras.getCharSequenceArray(key);
                        if (!CollectionUtil.isNullOrEmpty(lines)) {
                            for (CharSequence line : lines) {
                                if (!TextUtils.isEmpty(line))
                                    CollectionUtil.appendWithSeparator(extraLines, line.toString(), '\n');
                            }
                        }
                    }
                }
            }
            // When nothing was collected, extraInfo stays null rather than becoming an empty
            // string.
            if (extraLines.length() > 0) {
                extraInfo = extraLines.toString();
            }
        }

        if (extras != null && extras.containsKey(Notification.EXTRA_MESSAGES) && MessagingCompat.isSupported()) {
            try {
                String[] messageStrings = MessagingCompat.getMessageTexts(extras.getParcelableArray(Notification.EXTRA_MESSAGES));
                for (String messageString : messageStrings) {
                    // Message texts are joined in array order, so ["hi", "yo"] gives "hi\nyo"; a
                    // throw in getMessageTexts or a null result leaves messages as null.
                    if (messages != null) messageString = messages + "\n" + messageString;
                    messages = messageString;
                }
            } catch (Exception e) {
                Log.error("NLI", "get parcel array", e);
            }
        }

        Log.info("NLI", "tickerText: " + CollectionUtil.toText(n.tickerText));

        // The title falls back from EXTRA_TITLE to the ticker text, and then to the tag when both
        // are empty.
        if (TextUtils.isEmpty(title)) title = CollectionUtil.toText(n.tickerText);

        if (TextUtils.isEmpty(title)) title = sbn.getTag();

        // Callers read this array by position, so this order must match their indexes 0 to 5.
        return new String[] { title, text, subText, messages, extraInfo, category };
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        // packageName is null for a null sbn, and the Tasker check runs before the null check
        // below.
        String packageName = sbn == null ? null : sbn.getPackageName();

        if (NotificationRouter.isTaskerNotification(this, packageName)) {
            Log.info("NLI", "ignoring Tasker notification");
            return;
        }

        // Every Throwable from extraction or routing is caught and logged, so one bad notification
        // cannot end the callback with an exception.
        try {
            if (NotificationRouter.isEnabled()) {

                if (sbn == null) {
                    Log.info("NLI", "ignoring posted notification with null sbn");
                    return;
                }

                String title = null;
                String text = null;
                String subText = null;
                String extraInfo = null;
                String messages = null;
                String cat;

                String[] fromSBN = getValuesFromSBN(sbn);

                title = fromSBN[0];
                text = fromSBN[1];
                subText = fromSBN[2];
                messages = fromSBN[3];
                extraInfo = fromSBN[4];
                cat = fromSBN[5];

                int id = sbn.getId();

                // isNew is evaluated before addCurrentNotification, so the first post of a pair is
                // routed with true and any repeat with false.
                NotificationRouter.route(this, packageName, null, title, text, subText, messages, extraInfo, cat, isNew(packageName, id));
                addCurrentNotification(packageName, id);
            }
        } catch (Throwable e) {
            Log.info("NLI", "onNotificationPosted", e);
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // When routing is disabled, removals are ignored and the key set is left unchanged.
        if (NotificationRouter.isEnabled()) {

            if (sbn == null) {
                Log.info("NLI", "ignoring removed notification with null sbn");
                return;
            }

            // The helper is told about the removal before any values are extracted.
            notificationHelper.onRemoved(sbn);

            String title = null;
            String text = null;
            String subText = null;
            String extraInfo = null;
            String messages = null;
            String cat = null;

            String[] fromSBN = getValuesFromSBN(sbn);

            title = fromSBN[0];
            text = fromSBN[1];
            subText = fromSBN[2];
            messages = fromSBN[3];
            extraInfo = fromSBN[4];
            cat = fromSBN[5];

            String packageName = sbn.getPackageName();
            int id = sbn.getId();

            NotificationRouter.routeRemoved(this, packageName, title, text, subText, messages, extraInfo, cat);
            // Dropping the key means a later post with the same package and id is routed as new
            // again.
            removeCurrentNotification(packageName, id);
        }
    }

    @EventBusRxSubscription
    @Keep
    public void onRequestModifyChannels(ChannelModifyRequest request){
        ChannelManager.modifyChannels(this, request);
    }
}
