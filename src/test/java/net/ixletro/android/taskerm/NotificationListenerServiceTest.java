/*
 * Runs the notification listener service against Robolectric's shadow listener. Notifications are
 * added to the shadow, then passed to onNotificationPosted or onNotificationRemoved, and the
 * router events these produce reach this test, which is registered on the Rx bus. The cases cover
 * field extraction, new versus update, removal, suppression of the app's own and disabled-routing
 * notifications, the interruption filter, media control through a media-style notification's
 * session, and channel requests. Setup makes IO work run inline; teardown undoes the Rx and router
 * global state and destroys the service.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

import com.fenvolia.taskerm.helper.MediaControlRequest;
import com.fenvolia.taskerm.notification.ChannelModifyRequest;
import com.fenvolia.taskerm.rx.EventBusRxSubscription;
import com.fenvolia.taskerm.rx.RxRegistry;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Events are kept in arrival order, so index 0 is the first routed post of a test.
     */
    private final List<NotificationRouter.NotificationEvent> events = new ArrayList<>();
    private ServiceController<NotificationListenerService> controller;
    private NotificationListenerService service;
    private ShadowNotificationListenerService shadow;

    /**
     * RxRegistry.register subscribes methods carrying this annotation, so this method receives
     * every NotificationEvent while the test is registered.
     */
    @EventBusRxSubscription
    public void onNotificationEvent(NotificationRouter.NotificationEvent event) {
        events.add(event);
    }

    @Before
    public void connect() {
        // The service fills its set of current notifications in the background: done in place here.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The test registers before it creates the service and waits for the registration to
        // complete, so the subscription exists before the first event is posted.
        RxRegistry.register(this).blockingAwait();
        controller = Robolectric.buildService(NotificationListenerService.class).create().bind();
        service = controller.get();
        shadow = shadowOf(service);
        // The connect callback is invoked directly, then the main looper is idled so that work it
        // posts has finished before a test body runs.
        service.onListenerConnected();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void disconnect() {
        RxRegistry.unregister(this);
        RxJavaPlugins.reset();
        // The router's enabled flag is static and outlives a test. Resetting it keeps the
        // disabled-routing case from silencing later tests.
        NotificationRouter.setEnabled(true);
        controller.destroy();
    }

    // The shadow keeps an update beside the notification it replaces, so the last one is taken.
    private StatusBarNotification post(String packageName, int id, Notification notification) {
        String key = shadow.addActiveNotification(packageName, id, notification);
        StatusBarNotification posted = null;
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            if (sbn.getKey().equals(key)) posted = sbn;
        }
        service.onNotificationPosted(posted);
        return posted;
    }

    private Notification.Builder builder() {
        // Every test notification goes to channel "c" with a platform icon, so only the fields
        // each test sets differ.
        return new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info);
    }

    @Test
    public void postedNotificationIsRoutedNewThenUpdate() {
        Notification inbox = builder().setContentTitle("Mail").setContentText("2 new").setSubText("work")
                .setCategory(Notification.CATEGORY_EMAIL)
                .setStyle(new Notification.InboxStyle().addLine("first").addLine("second")).build();
        // The first post of package "com.mail" with id 1 is routed with isNew true.
        post("com.mail", 1, inbox);
        NotificationRouter.NotificationEvent event = events.get(0);
        assertEquals("com.mail", event.packageName);
        assertEquals("Mail", event.title);
        assertEquals("2 new", event.text);
        assertEquals("work", event.subText);
        assertEquals(Notification.CATEGORY_EMAIL, event.category);
        // The inbox lines are joined with newlines, so "first" and "second" become
        // "first\nsecond".
        assertEquals("first\nsecond", event.extraInfo);
        assertTrue(event.isNew);
        assertFalse(event.removed);

        Notification chat = builder().setStyle(new Notification.MessagingStyle("me")
                .addMessage("hi", 1, "Ann").addMessage("there", 2, "Ann")).build();
        // The same package and id give the same key, so this post is routed as an update with
        // isNew false. Its MessagingStyle texts are joined the same way, as "hi\nthere".
        post("com.mail", 1, chat);
        assertEquals("hi\nthere", events.get(1).messages);
        assertFalse(events.get(1).isNew);
    }

    @Test
    public void ownNotificationsAndDisabledRoutingRouteNothing() {
        post(app.getPackageName(), 1, builder().setContentTitle("own").build());
        NotificationRouter.setEnabled(false);
        post("com.other", 2, builder().setContentTitle("off").build());
        // With routing off, and again with it on, a null notification produces no event.
        service.onNotificationPosted(null);
        NotificationRouter.setEnabled(true);
        service.onNotificationPosted(null);
        // No event came from the app's own package, from a post while routing was off, or from
        // either null.
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void removedNotificationIsRoutedAndForgotten() {
        StatusBarNotification sbn = post("com.chat", 3, builder().setContentTitle("Bob").build());
        // Index 1 is the removal, because index 0 was the post. It carries removed true and still
        // has the title.
        service.onNotificationRemoved(sbn);
        assertTrue(events.get(1).removed);
        assertEquals("Bob", events.get(1).title);
        // After the removal the key is forgotten, so posting the same notification again counts as
        // new.
        service.onNotificationPosted(sbn);
        assertTrue(events.get(2).isNew);
    }

    @Test
    public void interruptionFilterIsReadRequestedAndChangeBroadcast() {
        NotificationRouter.NotificationRouterListener listener = NotificationRouter.getListener();
        listener.interfaceRequestInterruptFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        // The change to ALL is reported first, so the later broadcast's "last" extra has a known
        // value.
        service.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_ALL);
        listener.interfaceRequestInterruptFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        // The current filter already reads PRIORITY right after the request, before any change
        // callback.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, listener.interfaceGetCurrentInterruptFilter());

        // The change callback stores the filter in the router and broadcasts the previous filter
        // (ALL) as "last" and PRIORITY as "new".
        service.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, NotificationRouter.getFilter());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the one this change sent.
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("net.ixletro.android.tasker.NSI.ACTION_FILTER_CHANGED", intent.getAction());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, intent.getIntExtra("last", 0));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, intent.getIntExtra("new", 0));
    }

    @Test
    public void mediaIsControlledThroughTheMediaNotification() {
        NotificationRouter.NotificationRouterListener listener = NotificationRouter.getListener();
        MediaControlRequest play = new MediaControlRequest(KeyEvent.KEYCODE_MEDIA_PLAY);
        // No notification carries a media session yet, so the request is refused.
        assertFalse(listener.controlMedia(play));

        // The player's session as the system holds it; it takes the buttons pressed.
        final List<Integer> pressed = new ArrayList<>();
        // The token is built from this process's uid and a stub controller that records the key
        // code of each media button it receives. asBinder returns a fresh Binder so the token has
        // a binder to hold.
        MediaSession.Token token = new MediaSession.Token(Process.myUid(), new ISessionController.Default() {
            @Override
            public boolean sendMediaButton(String packageName, KeyEvent event) {
                pressed.add(event.getKeyCode());
                return true;
            }

            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        // A plain notification is posted first, so picking the notification for media control must
        // skip notifications without a session.
        post("com.other", 4, builder().setContentTitle("text").build());
        StatusBarNotification media = post("com.player", 5, builder()
                .setStyle(new Notification.MediaStyle().setMediaSession(token)).build());
        assertEquals(media.getKey(), listener.getSuitableForMediaControl().sbn.getKey());

        assertTrue(listener.controlMedia(play));
        // One play request reaches the session as two button events, and both carry the play key
        // code.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY), pressed);
    }

    @Test
    public void channelModifyRequestOnTheBusReachesChannelManager() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The request goes through the bus, and idling the main looper delivers it, after which
        // the manager has the "alerts" channel.
        RxRegistry.INSTANCE.post(new ChannelModifyRequest(Collections.singletonList(
                new NotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_HIGH))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alerts", manager.getNotificationChannel("alerts").getName());

        // Once the service is destroyed it no longer acts on channel requests, so "late" is never
        // created.
        controller.destroy();
        RxRegistry.INSTANCE.post(new ChannelModifyRequest(Collections.singletonList(
                new NotificationChannel("late", "Late", NotificationManager.IMPORTANCE_LOW))));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.getNotificationChannel("late"));
    }
}
