/*
 * Collects the service's Completable subscriptions in one CompositeDisposable so that stop cancels
 * them together; a failure is logged with the service's class name.
 */
package com.fenvolia.taskerm.assistant

import android.app.Service
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import net.ixletro.android.taskerm.Log

// keeps the assistant service's subscriptions for as long as the service runs
class VoiceAssistantHelper(private val service: Service) {
    private var disposables = CompositeDisposable()

    fun start() {
        // A disposed CompositeDisposable disposes anything added later, so start makes a fresh one
        // after stop.
        disposables = CompositeDisposable()
    }

    fun observe(source: Completable, onDone: () -> Unit) {
        disposables.add(source.subscribe(onDone) { Log.error(TAG, "${service.javaClass.simpleName}: subscription failed", it) })
    }

    fun stop() {
        disposables.dispose()
    }

    private companion object {
        const val TAG = "VoiceAssistantHelper"
    }
}
