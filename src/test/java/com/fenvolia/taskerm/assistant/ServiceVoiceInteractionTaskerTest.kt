/*
 * Checks ServiceVoiceInteractionTasker's assistant handling under Robolectric. It covers switching
 * the secure settings assistant and voice_interaction_service to the app's service and back,
 * sending requests through a voice interaction session, and turning assist data into request
 * arguments. Every test begins with another app set as assistant. startService builds the service
 * and signals it is ready, and showSession waits for it to ask for a session, then creates and
 * shows that session. The results come as RxJava Singles, read with blockingGet or a TestObserver,
 * while waitFor idles the main looper so work posted there can run.
 */
package com.fenvolia.taskerm.assistant

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewStructure
import android.widget.LinearLayout
import android.widget.TextView
import com.fenvolia.taskerm.action.system.AssistantApp
import com.fenvolia.taskerm.action.system.PackageAssistantApp
import com.fenvolia.taskerm.util.PermissionGranted
import com.fenvolia.taskerm.util.PermissionResult
import com.fenvolia.taskerm.util.PermissionResultPayload
import io.reactivex.Single
import io.reactivex.observers.TestObserver
import io.reactivex.schedulers.Schedulers
import net.ixletro.android.taskerm.R
import net.ixletro.android.taskerm.TaskerRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVoiceInteractionService
import org.robolectric.shadows.ShadowVoiceInteractionSession

@RunWith(RobolectricTestRunner::class)
class ServiceVoiceInteractionTaskerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The service's flattened component name, the value both settings take when the app is the
     * assistant.
     */
    private val ours = ComponentName(context, ServiceVoiceInteractionTasker::class.java).flattenToString()
    /**
     * Every built service, destroyed after each test.
     */
    private val services = mutableListOf<ServiceController<ServiceVoiceInteractionTasker>>()
    private val airplane = Intent(Settings.ACTION_VOICE_CONTROL_AIRPLANE_MODE)
    /**
     * The session bundle handled last, so showSession waits for a newer one.
     */
    private var shown: Bundle? = null

    @Before
    fun otherAssistant() {
        putSecure("assistant", "com.other/.Assist")
        putSecure("voice_interaction_service", "com.other/.Service")
    }

    @After
    fun stopServices() = services.forEach { it.destroy() }

    private fun putSecure(key: String, value: String?) = Settings.Secure.putString(context.contentResolver, key, value)

    private fun secure(key: String) = Settings.Secure.getString(context.contentResolver, key)

    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)

    /**
     * Fails with "timed out" after 5 s; idling the main looper each round lets posted callbacks
     * run between checks.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    // What Android does once the app's service is the assistant
    private fun startService(): ServiceVoiceInteractionTasker {
        // create runs only onCreate, so onReady is called by hand.
        val controller = Robolectric.buildService(ServiceVoiceInteractionTasker::class.java).create()
        services.add(controller)
        controller.get().onReady()
        return controller.get()
    }

    // What Android does on showSession: a new session from the session service, then onShow
    private fun showSession(service: ServiceVoiceInteractionTasker, refusal: RuntimeException? = null): AssistantSession {
        val shadow = Shadow.extract<ShadowVoiceInteractionService>(service)
        // Compares by identity with the bundle handled before, so each request on one service gets
        // a session of its own.
        waitFor { shadow.lastSessionBundle.let { it != null && it !== shown } }
        val args = shadow.lastSessionBundle
        shown = args
        val session = Robolectric.buildService(AssistantSessionService::class.java).create().get().onNewSession(args)
        // The shadow session is created before onShow. A non-null refusal is thrown when the
        // session starts its voice activity, and null lets it succeed.
        Shadow.extract<ShadowVoiceInteractionSession>(session).apply { create() }.setStartVoiceActivityException(refusal)
        session.onShow(args, 0)
        return session
    }

    /**
     * Runs a blocking call on the io scheduler so this thread stays free to drive the main looper
     * and settings; test() subscribes at once.
     */
    private fun <T> inBackground(block: () -> T): TestObserver<T> =
        Single.fromCallable(block).subscribeOn(Schedulers.io()).test()

    private fun result(observer: TestObserver<PermissionResult>): PermissionResult {
        // single() fails unless exactly one value came, so an error result fails the test here.
        observer.awaitTerminalEvent()
        return observer.values().single()
    }

    @Test
    fun setsAssistantToAppAndBack() {
        grant()
        // Subscribing starts the switch. It completes only after the settings point at ours and
        // the started service signals ready, giving the previous assistant as its payload.
        val setting = ServiceVoiceInteractionTasker.setAssistant(context, PackageAssistantApp(context, context.packageName)).test()
        waitFor { secure("voice_interaction_service") == ours }
        startService()
        val previous = (result(setting) as PermissionResultPayload).data as AssistantApp
        assertEquals(ours, secure("assistant"))
        assertEquals("com.other", previous.packageName)

        // Setting the previous app back restores both settings exactly as the test set them.
        assertTrue(ServiceVoiceInteractionTasker.setAssistant(context, previous).blockingGet().isSuccess)
        assertEquals("com.other/.Assist", secure("assistant"))
        assertEquals("com.other/.Service", secure("voice_interaction_service"))
    }

    @Test
    fun setAssistantFailsWithoutReadySignalOrPermission() {
        grant()
        val own = PackageAssistantApp(context, context.packageName)
        // No service is started, so no ready signal comes and the switch times out.
        val timedOut = ServiceVoiceInteractionTasker.setAssistant(context, own).blockingGet()
        assertEquals("Couldn't set ${context.packageName} as an assistant", timedOut.error)

        // Resets the assistant setting so the last check shows the refused attempt left it alone.
        putSecure("assistant", "com.other/.Assist")
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        val refused = ServiceVoiceInteractionTasker.setAssistant(context, own).blockingGet()
        assertFalse(refused.isSuccess)
        // The refusal names the missing permission.
        assertTrue(refused.error!!.contains("WRITE_SECURE_SETTINGS"))
        assertEquals("com.other/.Assist", secure("assistant"))
    }

    @Test
    fun sendsRequestOnlyAsAssistantAndWithinTimeLimit() {
        val request = VoiceAssistantRequest(airplane)
        // Refused at once while another app's service is the voice interaction service.
        assertEquals(
            "This app must be the current assistant app to do this",
            ServiceVoiceInteractionTasker.sendAssistantRequest(context, request).blockingGet().error
        )

        // Naming ours as voice interaction service is what makes the app count as assistant here.
        putSecure("voice_interaction_service", ours)
        val service = startService()
        val sent = ServiceVoiceInteractionTasker.sendAssistantRequest(context, request).test()
        val session = showSession(service)
        assertTrue(result(sent) is PermissionGranted)
        val shadowSession = Shadow.extract<ShadowVoiceInteractionSession>(session)
        // The session started the intent as a voice activity and then finished itself.
        assertEquals(Settings.ACTION_VOICE_CONTROL_AIRPLANE_MODE, shadowSession.lastVoiceActivityIntent?.action)
        assertTrue(shadowSession.isFinishing)

        val refused = ServiceVoiceInteractionTasker.sendAssistantRequest(context, request).test()
        showSession(service, SecurityException("not a voice activity"))
        // The refusal's message is carried into the error.
        assertEquals("Couldn't start ${airplane.action}: not a voice activity", result(refused).error)

        // Nothing answers: the session never shows
        val unanswered = ServiceVoiceInteractionTasker.sendAssistantRequest(context, request).blockingGet()
        // Without showSession the request waits out its time limit before giving this generic
        // error.
        assertEquals("Couldn't do action with assistant", unanswered.error)
    }

    @Test
    fun requestsWithAssistantAndRestoresPrevious() {
        grant()
        // requestWithAssistant blocks, so it runs in the background while the test plays the
        // system's part. The two tests show the previous assistant comes back after success and
        // after failure alike.
        val requesting = inBackground { ServiceVoiceInteractionTasker.requestWithAssistant(context, R.string.dt_permission, VoiceAssistantRequest(airplane)) }
        waitFor { secure("voice_interaction_service") == ours }
        showSession(startService())
        assertTrue(result(requesting) is PermissionGranted)
        assertEquals("com.other/.Assist", secure("assistant"))
        assertEquals("com.other/.Service", secure("voice_interaction_service"))
    }

    @Test
    fun failedRequestWithAssistantRestoresPrevious() {
        grant()
        val requesting = inBackground { ServiceVoiceInteractionTasker.requestWithAssistant(context, R.string.dt_permission, VoiceAssistantRequest(airplane)) }
        waitFor { secure("voice_interaction_service") == ours }
        showSession(startService(), SecurityException("not a voice activity"))
        assertEquals("Couldn't start ${airplane.action}: not a voice activity", result(requesting).error)
        assertEquals("com.other/.Assist", secure("assistant"))
        assertEquals("com.other/.Service", secure("voice_interaction_service"))
    }

    @Test
    fun requestWithoutWayToAssistantPostsNotification() {
        // Without WRITE_SECURE_SETTINGS the switch can't happen. Instead, a notification tagged
        // airplanemodeassistant with id 0 offers an app settings action and one titled like the
        // notification, and the setting stays unchanged.
        val result = ServiceVoiceInteractionTasker.requestWithAssistant(context, R.string.dt_permission, VoiceAssistantRequest(airplane))
        assertEquals("Couldn't request with assistant. Notification posted.", result.error)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification("airplanemodeassistant", 0)
        assertEquals(context.getString(R.string.dt_permission), shadowOf(notification).contentTitle)
        assertEquals(
            listOf(context.getString(R.string.button_label_app_settings), context.getString(R.string.dt_permission)),
            notification.actions.map { it.title }
        )
        assertEquals("com.other/.Assist", secure("assistant"))
    }

    @Test
    fun assistDataGivesScreenAsRequestValues() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A view that adds an href extra to its structure, to show that view extras reach the
        // output.
        val link = object : View(activity) {
            override fun onProvideStructure(structure: ViewStructure) {
                super.onProvideStructure(structure)
                structure.extras.putString("href", "https://x.org/a")
            }
        }
        activity.setContentView(LinearLayout(activity).apply {
            // Has leading and trailing spaces and a no-break space inside, and comes out as "Hello
            // there".
            addView(TextView(activity).apply { text = "  Hello\u00a0there " })
            addView(TextView(activity).apply { text = "." })
            addView(link)
        })
        // Lets the layout settle before the assist structure is taken from the activity.
        shadowOf(Looper.getMainLooper()).idle()
        putSecure("voice_interaction_service", ours)
        val service = startService()
        val sent = ServiceVoiceInteractionTasker.sendAssistantRequest(context, VoiceAssistantRequestAssistInfo()).test()
        val session = showSession(service)
        // The same key is in the assist data and the content intent; the data's value wins, as the
        // last check shows.
        val data = Bundle().apply { putString("android.intent.extra.ASSIST_PACKAGE", "com.shown") }
        val content = AssistContent().apply {
            webUri = Uri.parse("https://x.org/page")
            intent = Intent().apply {
                putExtra("k", "v")
                putExtra("android.intent.extra.ASSIST_PACKAGE", "from intent")
            }
        }
        @Suppress("DEPRECATION")
        session.onHandleAssist(data, AssistStructure(activity, false, 0).apply { activityComponent = activity.componentName }, content)

        // The arguments are: 0, a bundle with the activity class; 1, the web URI; 2, the screen
        // nodes as a JSON array; 3, the intent extras merged with the assist data as JSON.
        val args = ((result(sent) as PermissionResultPayload).data as TaskerRequest).args
        assertEquals(activity.componentName.className, args.getBundle("0")!!.getString("class"))
        assertEquals("https://x.org/page", args.getString("1"))
        // Blank and "." texts are left out; the action bar's title is on screen too
        assertEquals("""[{"text":"Hello there"},{"extras":{"href":"https:\/\/x.org\/a"}},{"text":"TaskerM"}]""", args.getString("2"))
        val extras = JSONObject(args.getString("3")!!)
        assertEquals("v", extras.getString("k"))
        assertEquals("com.shown", extras.getString("android.intent.extra.ASSIST_PACKAGE"))
    }
}
