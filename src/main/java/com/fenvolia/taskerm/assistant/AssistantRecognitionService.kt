package com.fenvolia.taskerm.assistant

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

// Android needs an assistant to name a recognition service; this app recognises no speech
class AssistantRecognitionService : RecognitionService() {
    override fun onStartListening(recognizerIntent: Intent?, listener: Callback) {
        listener.error(SpeechRecognizer.ERROR_CLIENT)
    }

    override fun onCancel(listener: Callback?) {
    }

    override fun onStopListening(listener: Callback?) {
    }
}
