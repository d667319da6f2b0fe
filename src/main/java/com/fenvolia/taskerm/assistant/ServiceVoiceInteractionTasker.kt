/*
 * Runs the app as the device's voice assistant and lets other code use that role to open assistant
 * sessions. The service starts its helper on creation and stops it on destroy. When ready, it
 * posts an EmptyState through RxRegistry, and from then it opens a session for each
 * VoiceAssistantRequest posted there. The companion functions work from outside the service:
 * setAssistant switches the assistant app, and sendAssistantRequest posts a request and waits for
 * a ResultWrapper reply. setAssistantAndRequest chains switch, request and switch-back, and
 * requestWithAssistant either takes that path or posts a notification. AssistData turns a
 * session's assist data into a TaskerRequest.
 */
package com.fenvolia.taskerm.assistant

import android.annotation.TargetApi
import android.app.Activity
import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession

import androidx.annotation.Keep

import io.reactivex.Observable
import io.reactivex.Single

import com.fenvolia.taskerm.action.system.AssistantApp
import com.fenvolia.taskerm.action.system.CurrentAssistant
import com.fenvolia.taskerm.action.system.PackageAssistantApp
import com.fenvolia.taskerm.action.system.isAssistant
import com.fenvolia.taskerm.action.system.isSetAsAssistant
import com.fenvolia.taskerm.dialog.Dialogs
import com.fenvolia.taskerm.dialog.assistantDialogAction
import com.fenvolia.taskerm.notification.HelpLinkAction
import com.fenvolia.taskerm.notification.NotificationActionList
import com.fenvolia.taskerm.notification.NotificationConfig
import com.fenvolia.taskerm.notification.OpenAppSettingsAction
import com.fenvolia.taskerm.rx.EventBusRxSubscription
import com.fenvolia.taskerm.rx.RxRegistry
import com.fenvolia.taskerm.rx.getResultInBackground
import com.fenvolia.taskerm.rx.subscribeInContext
import com.fenvolia.taskerm.state.stateIn
import com.fenvolia.taskerm.util.PermissionGranted
import com.fenvolia.taskerm.util.PermissionResult
import com.fenvolia.taskerm.util.PermissionResultPayload
import com.fenvolia.taskerm.util.ResultFactory
import com.fenvolia.taskerm.util.Versions
import com.fenvolia.taskerm.util.getDefaultAssistComponent
import com.fenvolia.taskerm.util.getResString
import com.fenvolia.taskerm.util.isNoPermMode
import com.fenvolia.taskerm.util.normalize
import com.fenvolia.taskerm.util.toJson
import com.fenvolia.taskerm.util.toMap
import com.fenvolia.taskerm.util.toStringHolder
import com.fenvolia.taskerm.util.tryOrNull

import net.ixletro.android.taskerm.Log
import net.ixletro.android.taskerm.R
import net.ixletro.android.taskerm.TaskerRequest

import java.util.concurrent.TimeUnit

@TargetApi(Build.VERSION_CODES.M)
class ServiceVoiceInteractionTasker : VoiceInteractionService() {
    /**
     * Its start and stop calls bracket the service's lifetime, and onReady routes its ready
     * subscription through it.
     */
    private val helper = VoiceAssistantHelper(this)

    override fun onCreate() {
        super.onCreate()
        helper.start()
    }

    /**
     * The EmptyState posted here is what setAssistant waits for, for up to 3000 ms, when the app
     * makes itself the assistant; without it that switch is reported as a failure.
     */
    override fun onReady() {
        super.onReady()
        // Lets anyone waiting for this service know that it is ready
        helper.observe(RxRegistry.register(this)) { RxRegistry.post(EmptyState()) }
    }

    override fun onDestroy() {
        // Unregistering comes first, so no posted request reaches the annotated handlers while the
        // helper and the service are being torn down.
        RxRegistry.unregister(this)
        helper.stop()
        super.onDestroy()
    }

    /**
     * Every property is a getter that recomputes from the wrapped sources on each access, so
     * reading taskerRequest walks the view structure and rebuilds the extras map again.
     */
    class AssistData(
        private val context: Context,
        private val bundle: Bundle? = null,
        private val structure: AssistStructure? = null,
        private val content: AssistContent? = null,
        private val extraBundle: Bundle? = null
    ) {

        /**
         * Sources are tried in order: the structure's activity, then the package in the bundle
         * with an empty class name, then the default assist component. With no structure and a
         * bundle package of "com.a", the result is ComponentName("com.a", "").
         */
        val component: ComponentName?
            get() = structure?.activityComponent
                ?: bundle?.getString("android.intent.extra.ASSIST_PACKAGE")?.let { ComponentName(it, "") }
                ?: context.getDefaultAssistComponent()

        val webUri: Uri?
            get() = content?.webUri

        val extrasText: String?
            get() {
                // Intent extras are the base; bundle entries, then extraBundle entries, overwrite
                // them key by key. A key "x" present in both the intent and extraBundle ends up
                // with the extraBundle value.
                val extras = content?.intent?.toMap() ?: hashMapOf()
                val otherExtras = bundle?.toMap().orEmpty()
                val moreExtras = extraBundle?.toMap().orEmpty()
                for (key in otherExtras.keys) {
                    extras[key] = otherExtras[key]
                }
                for (key in moreExtras.keys) {
                    extras[key] = moreExtras[key]
                }
                // An empty merge gives null rather than an empty JSON object, so taskerRequest
                // leaves that extra out.
                return if (extras.isNotEmpty()) {
                    extras.toJson()
                } else {
                    null
                }
            }

        /**
         * Each walked node is kept only if it has usable text or extras carrying an "href". The
         * kept nodes become maps in a JSON list, and the result is null when no node is kept.
         */
        val screenText: String?
            get() = structure?.let { AssistViewHelper.walk(it) }?.let { viewNodes ->
                viewNodes
                    .map { viewNode ->
                        val text =
                            viewNode.text?.toString()?.trim()?.normalize()
                        val extras = viewNode.extras?.toMap()
                        val isExtrasUseful = !extras.isNullOrEmpty() && extras["href"] != null
                        // A node whose trimmed, normalized text is just "." counts as having no
                        // text.
                        val isTextUseful = text != null && text != "."
                        // A node with "." as text but an "href" in its extras is still kept,
                        // because the extras make it useful.
                        if (isTextUseful || isExtrasUseful) {
                            return@map hashMapOf<String, Any?>().apply {
                                put("text", text, isTextUseful)
                                put("extras", extras, isExtrasUseful)
                            }
                        } else {
                            return@map null
                        }
                    }.filter { it != null }.takeIf { it.isNotEmpty() }?.toJson()
            }

        /**
         * A new TaskerRequest is built on each access. The component fills slot 0, the web URI
         * slot 1, the screen text slot 2 and the extras JSON slot 3, each only when it is not
         * null.
         */
        val taskerRequest: TaskerRequest
            get() = TaskerRequest(201).apply {
                component?.run {
                    addAppExtra(0, packageName, className, "")
                }
                webUri?.let { uri ->
                    addExtra(1, uri.toString())
                }
                extrasText?.let { extras ->
                    addExtra(3, extras)
                }
                screenText?.let { screenText ->
                    addExtra(2, screenText)
                }
            }
    }

    @EventBusRxSubscription
    @Keep
    fun onRequest(request: VoiceAssistantRequest) {
        // Assist-info requests are left to onRequestAssistInfo, which opens the session with
        // assist data; handling them here as well would open a second session.
        if (request is VoiceAssistantRequestAssistInfo) return
        val bundle = Bundle()
        // The request must also be Parcelable, or this cast throws; the session reads it back
        // under the "request" key.
        bundle.putParcelable("request", request as Parcelable)
        showSession(bundle, 0)
    }

    @EventBusRxSubscription
    @Keep
    fun onRequestAssistInfo(request: VoiceAssistantRequestAssistInfo) {
        val bundle = Bundle()
        bundle.putParcelable("request", request as Parcelable)
        // SHOW_WITH_ASSIST asks the system to hand the session the current screen's assist data,
        // unlike the 0 flags used in onRequest.
        showSession(bundle, VoiceInteractionSession.SHOW_WITH_ASSIST)
    }

    /**
     * Carries a session's outcome back through RxRegistry; sendAssistantRequest takes the first
     * one posted after it starts listening.
     */
    class ResultWrapper(val simpleResult: PermissionResult)

    /**
     * Marker event posted once the service is ready.
     */
    class EmptyState

    companion object {
        /**
         * Nothing is shown below Marshmallow, when the activity is already the assistant, in
         * no-permission mode, or when stateIn reports true for the message. Otherwise the dialog
         * result is handed to assistantDialogAction.
         */
        fun showAssistantPermissionDialog(
            activity: Activity,
            messageId: Int
        ) {
            if (Versions.isBelowMarshmallow()) return
            if (activity.isSetAsAssistant || activity.isNoPermMode()) return
            val message = messageId.getResString(activity)
            if (activity.stateIn(message.toStringHolder())) return
            Dialogs.createAssistantDialog(
                activity,
                messageId,
                R.string.run_airplane_mode_no_root_or_adb_wifi,
                R.string.dt_permission,
                R.string.ml_android_settings_assistant_settings,
                message
            ).subscribeInContext(activity) { result -> activity.assistantDialogAction(result) }
        }

        fun setAssistant(
            context: Context,
            assistantApp: AssistantApp,
            shouldChange: Boolean = true
        ): Single<PermissionResult> {
            // Captured before any change and returned as the success payload, so
            // setAssistantAndRequest can learn which app to restore.
            val oldAssistant = CurrentAssistant(context)
            val appId = assistantApp.packageName
            Log.log(
                "ServiceVoiceInteractionTasker",
                "Request to set assistant to $appId; currently: $oldAssistant"
            )
            fun finishSuccessfully(): PermissionResult = ResultFactory.success(oldAssistant)
            // With shouldChange false nothing is switched and success is returned at once;
            // setAssistantAndRequest uses this to make the switch-back a no-op.
            if (!shouldChange) {
                return Single.just(finishSuccessfully())
            }
            return getResultInBackground {
                val myPackageName = context.packageName
                // An assistant that is already the target counts as success without calling set or
                // waiting for a ready event.
                if (oldAssistant.packageName == appId) {
                    Log.log(
                        "ServiceVoiceInteractionTasker",
                        "No need to change assistant, alread $appId"
                    )
                    return@getResultInBackground finishSuccessfully()
                }
                Log.log(
                    "ServiceVoiceInteractionTasker",
                    "Changing assistant from $oldAssistant to $appId"
                )
                // Start listening before the change so that the service's ready event isn't missed
                val assistantResultObservable: Single<EmptyState>? = if (appId == myPackageName) {
                    @Suppress("UNCHECKED_CAST")
                    val result = (RxRegistry.events.filter { it is EmptyState } as Observable<EmptyState>)
                        .firstOrError().cache()
                        .timeout(3000L, TimeUnit.MILLISECONDS)
                    // The empty subscription and cache start collecting before set runs, so an
                    // EmptyState posted during the switch is held for the blockingGet below;
                    // errors, including the 3000 ms timeout, surface only there.
                    result.subscribe({ }, { })
                    result
                } else {
                    null
                }
                // Blocking is done inside getResultInBackground; a failed set is returned as it
                // is.
                val setAssistantResult = assistantApp.set(context).blockingGet()
                if (!setAssistantResult.isSuccess) return@getResultInBackground setAssistantResult
                // Only a switch to this app waits for readiness; a timeout makes tryOrNull yield
                // null, so the call fails even though set reported success.
                if (assistantResultObservable != null && tryOrNull { assistantResultObservable.blockingGet() } == null) {
                    return@getResultInBackground ResultFactory.failure("Couldn't set $appId as an assistant")
                }
                finishSuccessfully()
            }
                .doOnSuccess { result ->
                    if (result.isSuccess) {
                        Log.log(
                            "ServiceVoiceInteractionTasker",
                            "Set assistant to $appId!"
                        )
                    } else {
                        Log.log(
                            "ServiceVoiceInteractionTasker",
                            "Couldn't set assistant to $appId: ${result.error}"
                        )
                    }
                }
        }

        fun sendAssistantRequest(context: Context, request: VoiceAssistantRequest): Single<PermissionResult> {
            // Only the current assistant can open sessions, so the call fails at once otherwise.
            if (!context.isAssistant) {
                return Single.just(ResultFactory.failure("This app must be the current assistant app to do this"))
            }
            return getResultInBackground {
                val resultWrapper = tryOrNull {
                    // Start listening for the answer before posting the request
                    @Suppress("UNCHECKED_CAST")
                    val result = (RxRegistry.events.filter { it is ResultWrapper } as Observable<ResultWrapper>)
                        .firstOrError().cache()
                        .timeout(5000L, TimeUnit.MILLISECONDS)
                    // Listening starts before posting, so a ResultWrapper posted while post is
                    // still running is not missed.
                    result.subscribe({ }, { })
                    RxRegistry.post(request)
                    result.blockingGet()
                }
                // A timeout after 5000 ms or any other error becomes null here and is replaced by
                // a generic failure.
                resultWrapper?.simpleResult ?: ResultFactory.failure("Couldn't do action with assistant")
            }
        }

        fun setAssistantAndRequest(
            context: Context,
            request: VoiceAssistantRequest
        ): PermissionResult {
            val packageName = context.packageName
            val ownAssistantApp = PackageAssistantApp(context, packageName)
            // Each step blocks the caller. A result that is not a PermissionResultPayload ends
            // here with this fixed failure instead of its own error.
            val setResult = setAssistant(context, ownAssistantApp).blockingGet() as? PermissionResultPayload
                ?: return ResultFactory.failure("Couldn't set Tasker as assistant")
            if (!setResult.isSuccess) {
                Log.log(
                    "ServiceVoiceInteractionTasker",
                    "Couldn't set assistant to $packageName: ${setResult.error}"
                )
                return setResult
            }
            Log.log("ServiceVoiceInteractionTasker", "Set assistant to $packageName before assistant command!")

            // The payload data is the assistant captured by setAssistant before the switch. If
            // that was some other app, it is switched back later; if it was this app, shouldRevert
            // is false and both switch-back calls return success without changes.
            val assistantBefore =
                (setResult.data as AssistantApp?) ?: return ResultFactory.failure("Couldn't check which app is assistant")

            val shouldRevert = assistantBefore.packageName != packageName
            val assistantRequestResult = sendAssistantRequest(context, request).blockingGet()

            if (!assistantRequestResult.isSuccess) {
                Log.log(
                    "ServiceVoiceInteractionTasker",
                    "Couldn't send assistant request ${request.intent?.action} to $packageName: ${assistantRequestResult.error}"
                )
                // A failed request still gives the assistant back before returning.
                setAssistant(context, assistantBefore, shouldRevert).blockingGet()
                // The switch-back result is ignored on this path; the caller gets the request's
                // own error.
                return assistantRequestResult
            }
            Log.log(
                "ServiceVoiceInteractionTasker",
                "Sent assistant request with action ${request.action}!"
            )

            // Runs only after a successful request; a failed switch-back is returned even though
            // the request itself succeeded.
            val setAssistantBackResult =
                setAssistant(context, assistantBefore, shouldRevert).blockingGet() as? PermissionResultPayload
                    ?: return ResultFactory.failure("Could not set $assistantBefore back as assistant")

            if (!setAssistantBackResult.isSuccess) {
                Log.log(
                    "ServiceVoiceInteractionTasker",
                    "Couldn't set assistant back to $assistantBefore: ${setAssistantBackResult.error}"
                )
                return setAssistantBackResult
            }
            Log.log(
                "ServiceVoiceInteractionTasker",
                "Set assistant back to $assistantBefore after assistant command!"
            )
            // Success is a plain PermissionGranted; the previous-assistant payload is not passed
            // on.
            return PermissionGranted()
        }

        fun requestWithAssistant(
            context: Context,
            messageId: Int,
            request: VoiceAssistantRequest
        ): PermissionResult {
            if (!Versions.isMarshmallowOrAbove()) return ResultFactory.failure("Can only request with assistant on Marshmallow or above")

            // Being the assistant already, or running in no-permission mode, is enough to try the
            // full switch, request and switch-back path.
            if (context.isAssistant || context.isNoPermMode()) return setAssistantAndRequest(context, request)

            // Otherwise the user gets a notification with an app-settings action and a help link,
            // and blockingGet waits until it has been posted.
            NotificationConfig.postNotification(
                context,
                "airplanemodeassistant",
                messageId.getResString(context),
                R.string.run_airplane_mode_no_root_or_adb_wifi.getResString(context)
            ) {
                actions.addAll(
                    NotificationActionList(
                        OpenAppSettingsAction(context),
                        HelpLinkAction(
                            context,
                            "https://help.example/userguide/en/help/ah_secure_setting_grant.html",
                            title = R.string.dt_permission.getResString(context)
                        )
                    )
                )
            }.blockingGet()
            // This path always fails; nothing here retries the request.
            return ResultFactory.failure("Couldn't request with assistant. Notification posted.")
        }
    }
}
