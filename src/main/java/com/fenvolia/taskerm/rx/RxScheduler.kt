package com.fenvolia.taskerm.rx

import android.content.Context
import android.os.Handler
import android.os.Looper
import c.a.l_2
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import net.ixletro.android.taskerm.Log
import java.util.concurrent.Callable
import java.util.concurrent.Executor

/** Where the app's work runs: blocking work on the io pool, UI work queued on the main looper. */
object RxScheduler {
    @JvmField
    val mainScheduler: Scheduler = Schedulers.from(Executor { Handler(Looper.getMainLooper()).post(it) })

    /** Always queued, never run in place, so a caller may post while holding a lock. */
    @JvmStatic
    fun runOnMain(runnable: Runnable) {
        mainScheduler.scheduleDirect(runnable)
    }

    @JvmStatic
    fun runInBackground(runnable: Runnable) {
        Schedulers.io().scheduleDirect(runnable)
    }

    @JvmStatic
    fun runInBackground(function: () -> Unit) = runInBackground(Runnable { function() })

    @JvmStatic
    fun completeInBackground(runnable: Runnable) = Completable.fromRunnable(runnable).subscribeOn(Schedulers.io())

    @JvmStatic
    fun completeOnMain(runnable: Runnable) = Completable.fromRunnable(runnable).subscribeOn(mainScheduler)

    @JvmStatic
    fun observeOnMain(batch: Completable) = batch.observeOn(mainScheduler)

    @JvmStatic
    fun <T> fromCallable(callable: Callable<T>) = l_2(Single.fromCallable(callable).subscribeOn(Schedulers.io()))

    /** Fire and forget: a failure is logged under the context's name. */
    @JvmStatic
    fun subscribe(source: Completable, context: Context) {
        source.subscribe({}, { logError(context, it) })
    }

    @JvmStatic
    fun subscribe(source: Single<*>, context: Context) {
        source.subscribe({}, { logError(context, it) })
    }

    internal fun logError(context: Context, error: Throwable) =
        Log.error("RxScheduler", "${context.javaClass.simpleName}: ${error.message}", error)
}

fun <T> getResultInBackground(block: () -> T): Single<T> = RxScheduler.fromCallable(Callable(block))

/** The result is handed over on the main thread, for the context's UI. */
fun <T : Any> Single<T>.subscribeInContext(context: Context, onSuccess: (T) -> Unit) {
    observeOn(RxScheduler.mainScheduler).subscribe({ onSuccess(it) }, { RxScheduler.logError(context, it) })
}
