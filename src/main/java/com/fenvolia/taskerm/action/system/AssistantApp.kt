package com.fenvolia.taskerm.action.system

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.service.voice.VoiceInteractionService
import com.fenvolia.taskerm.assistant.ServiceVoiceInteractionTasker
import com.fenvolia.taskerm.util.PermissionGranted
import com.fenvolia.taskerm.util.PermissionResult
import com.fenvolia.taskerm.util.ResultFactory
import com.fenvolia.taskerm.util.getDefaultAssistComponent
import com.fenvolia.taskerm.util.isNoPermMode
import io.reactivex.Single

// the secure settings that name the device's assistant
private const val ASSISTANT = "assistant"
private const val VOICE_INTERACTION_SERVICE = "voice_interaction_service"

// an app that can be made the device's assistant
abstract class AssistantApp {
    abstract val packageName: String?

    abstract fun set(context: Context): Single<PermissionResult>

    override fun toString() = packageName ?: "no assistant"

    // Changing secure settings needs WRITE_SECURE_SETTINGS; without it the change is refused
    protected fun putAssistant(context: Context, assistant: String?, service: String?): Single<PermissionResult> =
        Single.fromCallable {
            if (!context.isNoPermMode()) {
                return@fromCallable ResultFactory.failure("Can't change the assistant: WRITE_SECURE_SETTINGS isn't granted")
            }
            Settings.Secure.putString(context.contentResolver, ASSISTANT, assistant)
            Settings.Secure.putString(context.contentResolver, VOICE_INTERACTION_SERVICE, service)
            PermissionGranted()
        }
}

// the assistant as it is now; setting it puts these settings back as they were
class CurrentAssistant(context: Context) : AssistantApp() {
    private val assistant = Settings.Secure.getString(context.contentResolver, ASSISTANT)
    private val service = Settings.Secure.getString(context.contentResolver, VOICE_INTERACTION_SERVICE)

    override val packageName = context.getDefaultAssistComponent()?.packageName

    override fun set(context: Context) = putAssistant(context, assistant, service)
}

// the app with this package, through its voice interaction service
class PackageAssistantApp(context: Context, override val packageName: String) : AssistantApp() {
    private val service = context.packageManager
        .queryIntentServices(Intent(VoiceInteractionService.SERVICE_INTERFACE).setPackage(packageName), 0)
        .firstOrNull()?.serviceInfo?.let { ComponentName(it.packageName, it.name).flattenToString() }

    override fun set(context: Context): Single<PermissionResult> = if (service == null) {
        Single.just(ResultFactory.failure("$packageName has no assistant service"))
    } else {
        putAssistant(context, service, service)
    }
}

// this app's voice interaction service is the one Android runs
val Context.isAssistant: Boolean
    get() = VoiceInteractionService.isActiveService(this, ComponentName(this, ServiceVoiceInteractionTasker::class.java))

// this app is the assistant the user has chosen
val Activity.isSetAsAssistant: Boolean
    get() = getDefaultAssistComponent()?.packageName == packageName
