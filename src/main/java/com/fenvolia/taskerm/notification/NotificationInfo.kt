package com.fenvolia.taskerm.notification

import android.content.Context
import android.content.Intent
import android.provider.Settings
import io.reactivex.Single
import net.ixletro.android.taskerm.R

// a notification as an action sets it up; NotificationConfig posts it
class NotificationInfo(private val config: NotificationConfig) {
    fun setIcon(icon: NotificationIconResource) {
        config.icon = icon.drawableRes
    }

    fun addAction(action: NotificationAction) {
        config.actions.add(action)
    }

    companion object {
        fun show(context: Context, key: String, title: String, text: String, configure: (NotificationInfo) -> Unit): Single<Unit> =
            NotificationConfig.postNotification(context, key, title, text) { configure(NotificationInfo(this)) }
    }
}

class NotificationIconResource(val drawableRes: Int)

// opens the developer options, where wireless debugging (ADB Wifi) is turned on
class NotificationActionAdbWifi(context: Context) : NotificationAction(
    context.getString(R.string.an_adb_wifi),
    Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
)
