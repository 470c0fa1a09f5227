/*
 * Packs several unrelated jobs into one Runnable: the constructor stores five untyped arguments
 * and an id, and run casts them for that id. Id 0 links a local future to another future's state,
 * and ids 1 and 2 forward to static methods of WebViewClientImpl. Id 3 fetches one JSON value and
 * then signals a waiting thread. Any other id runs a thunk inside an optional trace section and
 * reports the outcome to both a LiveData and a future completer.
 */
package com.google.common.util.concurrent

import android.os.Trace
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.MutableLiveData
import android.support.v4.media.session.TraceHelper
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import tasks.Thunk
import status.Failure
import status.Resource

/**
 * Runs one of several small tasks; [taskId] selects the task and [arg1] to [arg5] hold its
 * arguments.
 */
class MultiTaskRunnable : Runnable {

    /**
     * Arguments are stored as given and are not checked until run casts them.
     */
    constructor(arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?, taskId: Int) {
        this.taskId = taskId
        this.arg1 = arg1
        this.arg2 = arg2
        this.arg3 = arg3
        this.arg4 = arg4
        this.arg5 = arg5
    }

    /**
     * Read only by run; every value other than 0 to 3 takes the last branch.
     */
    @JvmField val taskId : Int
    @JvmField val arg1 : Any?
    @JvmField val arg2 : Any?
    @JvmField val arg3 : Any?
    @JvmField val arg4 : Any?
    @JvmField val arg5 : Any?

    override fun run() {
        // Each case casts arg1 to arg5 to fixed types; a mismatched taskId throws
        // ClassCastException.
        when (taskId) {
            0 -> {
                val sender : Future<*> = arg1 as Future<*>
                val localFuture : SettableFuture<Any?> = arg2 as SettableFuture<Any?>
                val done : ListenableFuture<Any?> = arg3 as ListenableFuture<Any?>
                val target : ListenableFuture<*> = arg4 as ListenableFuture<*>
                val executor : AtomicReference<RunningState> = arg5 as AtomicReference<RunningState>
                // Once sender is done, localFuture takes its result from done.
                if (sender.isDone) {
                    // setFuture makes localFuture follow done's outcome, including failure or
                    // cancellation, and then the task returns.
                    localFuture.setFuture(done)
                    return
                }
                // Checked only when sender is not done yet.
                if (target.isCancelled) {
                    // Only the caller that moves executor from NOT_RUN to CANCELLED cancels
                    // sender, so cancel(false) runs at most once; if neither check holds, nothing
                    // happens.
                    if (executor.compareAndSet(
                            RunningState.NOT_RUN, RunningState.CANCELLED)) {
                        sender.cancel(false)
                    }
                    return
                }
            }
            1 -> {
                val sender : WebViewClientProxyApi.WebViewClientImpl = arg1 as WebViewClientProxyApi.WebViewClientImpl
                val view : WebView = arg2 as WebView
                val realm : String = arg3 as String
                val account : String = arg4 as String
                val args : String = arg5 as String
                // The five arguments are passed on in their stored order.
                WebViewClientProxyApi.WebViewClientImpl.v(sender, view, realm, account, args)
            }
            2 -> {
                val sender : WebViewClientProxyApi.WebViewClientImpl = arg1 as WebViewClientProxyApi.WebViewClientImpl
                val view : WebView = arg2 as WebView
                val handler : HttpAuthHandler = arg3 as HttpAuthHandler
                val host : String = arg4 as String
                val realm : String = arg5 as String
                // Follows the same pattern as id 1, with an HttpAuthHandler in third place.
                WebViewClientProxyApi.WebViewClientImpl.l(sender, view, handler, host, realm)
            }
            3 -> {
                val uri : URL = arg1 as URL
                val result : Ref.ObjectRef<String> = arg2 as Ref.ObjectRef<String>
                val id : String = arg3 as String
                val lock : ReentrantLock = arg4 as ReentrantLock
                val cond : Condition = arg5 as Condition
                // openConnection only creates the connection object; the request is sent when the
                // input stream is first read.
                val conn : HttpURLConnection = uri.openConnection() as HttpURLConnection
                try {
                    try {
                        // The connection is made here; the whole body is read before parsing.
                        val text = conn.inputStream.bufferedReader().readText()
                        conn.inputStream.close()
                        // JSONObject throws for text that is not a JSON object, and the catch
                        // below handles it.
                        val o = JSONObject(text)
                        // result keeps its earlier value if reading or parsing fails.
                        result.element = o.optString(id)
                    }
                    catch (_: Exception) {
                        // The failure is swallowed; the waiting thread is still signalled below
                    }
                } finally {
                    // disconnect runs on success and on failure, and it releases the connection
                    // before the waiter is woken.
                    conn.disconnect()

                    // The signal runs in finally, so the waiter wakes even on failure; the lock
                    // must be held to signal, and only one waiter is woken.
                    lock.withLock {
                        cond.signal() // wakes a thread waiting on the condition
                    }
                }
            }
            else -> {
                // This branch never reads arg1.
                val traceKey: String = arg2 as String
                val block: Thunk<*> = arg3 as Thunk<*>
                val loadData: MutableLiveData<Any?> = arg4 as MutableLiveData<Any?>
                val callback: CallbackToFutureAdapter.Completer<Any?> = arg5 as CallbackToFutureAdapter.Completer<Any?>
                // Read once so beginSection and endSection stay paired.
                val useTrace = TraceHelper.isEnabled()
                // The outer try covers only the trace section, so endSection still runs if the
                // inner handler throws.
                try {
                    if (useTrace) {
                        // Labels are cut to 127 characters, so a 200-character key keeps only its
                        // first 127.
                        Trace.beginSection(TraceHelper.sectionName(traceKey))
                    }
                    try {
                        // On success, loadData and callback both receive Resource.loaded.
                        block.invoke()
                        // postValue delivers to observers later on the main thread, while
                        // callback.set completes the future at once.
                        loadData.postValue(Resource.loaded)
                        callback.set(
                            Resource.loaded
                        )
                    } catch (throwable: Throwable) {
                        // Any Throwable goes to both loadData and callback, so callback always
                        // completes; postValue allows calls from a background thread.
                        loadData.postValue(Failure(throwable))
                        // The future fails with the same throwable; Errors are caught as well,
                        // since the catch takes any Throwable.
                        callback.setException(throwable)
                    }
                } finally {
                    if (useTrace) {
                        Trace.endSection()
                    }
                }
            }
        }
    }
}
