package com.fenvolia.taskerm.notification;

import android.media.session.MediaSession;
import android.service.notification.StatusBarNotification;

/**
 * A posted notification with the media session it controls.
 */
public class MediaNotification {
    public final StatusBarNotification sbn;
    public final MediaSession.Token token;

    public MediaNotification(StatusBarNotification sbn, MediaSession.Token token) {
        this.sbn = sbn;
        this.token = token;
    }
}
