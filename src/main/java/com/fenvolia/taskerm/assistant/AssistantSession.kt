/*
 * The session service makes one AssistantSession per session, and the session reads its request
 * from the show args. Assist-info requests wait for onHandleAssist, while others start their
 * intent as a voice activity; either way one ResultWrapper goes to RxRegistry and then the session
 * finishes.
 */
package com.fenvolia.taskerm.assistant

import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.Context
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService
import com.fenvolia.taskerm.rx.RxRegistry
import com.fenvolia.taskerm.util.PermissionGranted
import com.fenvolia.taskerm.util.ResultFactory

// Android starts a session for each showSession of ServiceVoiceInteractionTasker
class AssistantSessionService : VoiceInteractionSessionService() {
    override fun onNewSession(args: Bundle?) = AssistantSession(this)
}

/**
 * Does the request that showSession passed under "request" and posts its result as a
 * ResultWrapper, which sendAssistantRequest waits for.
 */
class AssistantSession(context: Context) : VoiceInteractionSession(context) {

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        // Set so getParcelable can build the app's own request classes from the Bundle.
        args?.classLoader = javaClass.classLoader
        // No args or no request finishes the session without posting a result.
        @Suppress("DEPRECATION")
        val request = args?.getParcelable<VoiceAssistantRequest>("request") ?: return finish()
        // The assist data comes afterwards, in onHandleAssist
        if (request is VoiceAssistantRequestAssistInfo) return
        // A RuntimeException from startVoiceActivity becomes a failure naming the action.
        val result = try {
            startVoiceActivity(request.intent)
            PermissionGranted()
        } catch (e: RuntimeException) {
            ResultFactory.failure("Couldn't start ${request.action}: ${e.message}")
        }
        post(ServiceVoiceInteractionTasker.ResultWrapper(result))
    }

    @Deprecated("Android calls it for the first assist data on every version")
    override fun onHandleAssist(data: Bundle?, structure: AssistStructure?, content: AssistContent?) {
        val assistData = ServiceVoiceInteractionTasker.AssistData(context, data, structure, content)
        post(ServiceVoiceInteractionTasker.ResultWrapper(ResultFactory.success(assistData.taskerRequest)))
    }

    /**
     * Posting comes before finish, so the result is out before the session ends.
     */
    private fun post(result: ServiceVoiceInteractionTasker.ResultWrapper) {
        RxRegistry.post(result)
        finish()
    }
}
