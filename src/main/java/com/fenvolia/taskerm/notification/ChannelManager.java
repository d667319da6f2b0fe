/*
 * Passes a request's channels to the system NotificationManager in a single call, and does nothing
 * on releases before Android 8.
 */
package com.fenvolia.taskerm.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class ChannelManager {

    // Channels exist from Android 8 on.
    public static void modifyChannels(Context context, ChannelModifyRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannels(request.channels);
        }
    }
}
