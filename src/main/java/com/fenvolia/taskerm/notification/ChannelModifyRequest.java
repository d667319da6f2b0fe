package com.fenvolia.taskerm.notification;

import android.app.NotificationChannel;

import java.util.List;

/**
 * The app's notification channels to create, or to update where their ids exist. Posted on the
 * event bus for the notification listener.
 */
public class ChannelModifyRequest {
    public final List<NotificationChannel> channels;

    public ChannelModifyRequest(List<NotificationChannel> channels) {
        this.channels = channels;
    }
}
