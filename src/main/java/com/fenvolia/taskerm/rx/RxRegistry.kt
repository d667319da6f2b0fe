package com.fenvolia.taskerm.rx

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import net.ixletro.android.taskerm.Log
import java.lang.reflect.InvocationTargetException
import java.util.IdentityHashMap

/**
 * The app's event bus. Posted objects go to every registered @EventBusRxSubscription method whose
 * parameter type they are an instance of, on the posting thread.
 */
object RxRegistry {
    private val subject = PublishSubject.create<Any>().toSerialized()
    private val registrations = IdentityHashMap<Any, Disposable>()

    /** Hot: only what is posted after subscribing is seen. */
    val events: Observable<Any> get() = subject

    /** Registers when subscribed; registering again replaces the earlier registration. */
    @JvmStatic
    fun register(subscriber: Any): Completable = Completable.fromAction {
        val subscriptions = CompositeDisposable()
        for (method in subscriber.javaClass.methods) {
            if (!method.isAnnotationPresent(EventBusRxSubscription::class.java) || method.parameterTypes.size != 1) continue
            val type = method.parameterTypes[0]
            subscriptions.add(events.filter { type.isInstance(it) }.subscribe { event ->
                // A failing subscriber is logged and stays registered
                try {
                    method.invoke(subscriber, event)
                } catch (e: InvocationTargetException) {
                    Log.error("RxRegistry", "${method.name}: ${event.javaClass.simpleName}", e.targetException)
                }
            })
        }
        synchronized(registrations) { registrations.put(subscriber, subscriptions) }?.dispose()
    }

    @JvmStatic
    fun unregister(subscriber: Any) {
        synchronized(registrations) { registrations.remove(subscriber) }?.dispose()
    }

    fun post(event: Any) = subject.onNext(event)
}
