package com.fenvolia.taskerm.helper;

import android.app.Notification;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

import com.fenvolia.taskerm.notification.MediaNotification;

import net.ixletro.android.taskerm.NotificationListenerService;

/**
 * Media control for the notification listener: it keeps the key of the media notification
 * posted last, which is preferred when several players show one.
 */
public class NotificationHelper {
    private final NotificationListenerService service;

    private volatile String lastMediaKey;

    // Made in the service's constructor, before the service has a context.
    public NotificationHelper(NotificationListenerService service) {
        this.service = service;
    }

    public void start() {
        lastMediaKey = null;
    }

    public void stop() {
        lastMediaKey = null;
    }

    public void processExtras(StatusBarNotification sbn, Bundle extras) {
        if (extras.containsKey(Notification.EXTRA_MEDIA_SESSION)) {
            lastMediaKey = sbn.getKey();
        }
    }

    public void onRemoved(StatusBarNotification sbn) {
        if (sbn.getKey().equals(lastMediaKey)) {
            lastMediaKey = null;
        }
    }

    /**
     * Null when none of them holds a media session, or there are none (listener not bound).
     */
    public MediaNotification findMediaNotification(StatusBarNotification[] sbns) {
        MediaNotification found = null;
        if (sbns != null) {
            for (StatusBarNotification sbn : sbns) {
                MediaSession.Token token = sbn.getNotification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
                if (token != null && (found == null || sbn.getKey().equals(lastMediaKey))) {
                    found = new MediaNotification(sbn, token);
                }
            }
        }
        return found;
    }

    /**
     * Presses the request's media button in the session of the media notification. False when
     * there is none or the session refuses it.
     */
    public boolean handleMediaControl(MediaControlRequest request) {
        MediaNotification media = service.getSuitableForMediaControl();
        if (media == null) {
            return false;
        }
        MediaController controller = new MediaController(service, media.token);
        return controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, request.keyCode))
                && controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, request.keyCode));
    }
}
