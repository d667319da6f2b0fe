/*
 * postNotification builds a config, lets the caller's block set the icon and add actions, and
 * posts it only when the returned Single is subscribed. post creates the channel on Android 8 and
 * later and shows the text both collapsed and as expanded big text. It turns each action into a
 * button that starts the action's intent as an activity. The NotificationAction subclasses are
 * ready-made buttons that open the app's system settings page or view a link.
 */
package com.fenvolia.taskerm.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.reactivex.Single
import net.ixletro.android.taskerm.R

// a notification with the actions the user can take from it; id is its tag, so a new post replaces it
class NotificationConfig(private val id: String, private val title: String, private val text: String) {
    val actions = mutableListOf<NotificationAction>()
    var icon = android.R.drawable.stat_sys_warning

    /**
     * The deprecation warning comes from the channel-less builder, which is used below Android 8.
     */
    @Suppress("DEPRECATION")
    private fun post(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every post, and creating one whose id already exists
            // leaves the existing channel in place.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_DEFAULT)
            )
            Notification.Builder(context, CHANNEL)
        } else {
            Notification.Builder(context)
        }
        builder.setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
        actions.forEachIndexed { index, action ->
            val pending = PendingIntent.getActivity(
                context, index, action.intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(Notification.Action.Builder(0, action.title, pending).build())
        }
        manager.notify(id, 0, builder.build())
    }

    companion object {
        private const val CHANNEL = "messages"

        /**
         * The block runs on whatever thread subscribes, so the actions are added before post reads
         * them.
         */
        fun postNotification(
            context: Context,
            id: String,
            title: String,
            text: String,
            block: NotificationConfig.() -> Unit
        ): Single<Unit> = Single.fromCallable { NotificationConfig(id, title, text).apply(block).post(context) }
    }
}

// a button on a notification: its title and the activity it opens
open class NotificationAction(val title: String, val intent: Intent)

class NotificationActionList(vararg actions: NotificationAction) : ArrayList<NotificationAction>(actions.asList())

class OpenAppSettingsAction(context: Context) : NotificationAction(
    context.getString(R.string.button_label_app_settings),
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
)

class HelpLinkAction(context: Context, url: String, title: String) :
    NotificationAction(title, Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
