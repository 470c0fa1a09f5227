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
 * Runs one of several small tasks; [a] selects the task and [b] to [f] hold its arguments.
 */
class g0_2 : Runnable {

    constructor(b: Any?, c: Any?, d: Any?, e: Any?, f: Any?, a: Int) {
        this.a = a
        this.b = b
        this.c = c
        this.d = d
        this.e = e
        this.f = f
    }

    @JvmField val a : Int
    @JvmField val b : Any?
    @JvmField val c : Any?
    @JvmField val d : Any?
    @JvmField val e : Any?
    @JvmField val f : Any?

    override fun run() {
        // Each case casts b to f to fixed types; a mismatched a throws ClassCastException.
        when (a) {
            0 -> {
                val sender : Future<*> = b as Future<*>
                val localFuture : SettableFuture<Any?> = c as SettableFuture<Any?>
                val done : ListenableFuture<Any?> = d as ListenableFuture<Any?>
                val target : ListenableFuture<*> = e as ListenableFuture<*>
                val executor : AtomicReference<RunningState> = f as AtomicReference<RunningState>
                // Once sender is done, localFuture takes its result from done.
                if (sender.isDone) {
                    localFuture.setFuture(done)
                    return
                }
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
                val sender : WebViewClientProxyApi.WebViewClientImpl = b as WebViewClientProxyApi.WebViewClientImpl
                val view : WebView = c as WebView
                val url : String = d as String
                val param : String = e as String
                val response : String = f as String
                WebViewClientProxyApi.WebViewClientImpl.v(sender, view, url, param, response)
            }
            2 -> {
                val sender : WebViewClientProxyApi.WebViewClientImpl = b as WebViewClientProxyApi.WebViewClientImpl
                val view : WebView = c as WebView
                val handler : HttpAuthHandler = d as HttpAuthHandler
                val host : String = e as String
                val realm : String = f as String
                WebViewClientProxyApi.WebViewClientImpl.l(sender, view, handler, host, realm)
            }
            3 -> {
                val uri : URL = b as URL
                val result : Ref.ObjectRef<String> = c as Ref.ObjectRef<String>
                val id : String = d as String
                val lock : ReentrantLock = e as ReentrantLock
                val cond : Condition = f as Condition
                val conn : HttpURLConnection = uri.openConnection() as HttpURLConnection
                try {
                    try {
                        // The connection is made here; the whole body is read before parsing.
                        val text = conn.inputStream.bufferedReader().readText()
                        conn.inputStream.close()
                        val o = JSONObject(text)
                        // result keeps its earlier value if reading or parsing fails.
                        result.element = o.optString(id)
                    }
                    catch (error: Exception) {
                        // The failure is swallowed; the waiting thread is still signalled below
                        error.message
                    }
                } finally {
                    conn.disconnect()

                    // The signal runs in finally, so the waiter wakes even on failure; the lock
                    // must be held to signal, and only one waiter is woken.
                    lock.withLock {
                        cond.signal() // wakes a thread waiting on the condition
                    }
                }
            }
            else -> {
                val traceKey: String = c as String
                val block: Thunk<*> = d as Thunk<*>
                val loadData: MutableLiveData<Any?> = e as MutableLiveData<Any?>
                val callback: CallbackToFutureAdapter.Completer<Any?> = f as CallbackToFutureAdapter.Completer<Any?>
                // Read once so beginSection and endSection stay paired.
                val useTrace = TraceHelper.isEnabled()
                try {
                    if (useTrace) {
                        Trace.beginSection(TraceHelper.sectionName(traceKey))
                    }
                    try {
                        // On success, loadData and callback both receive Resource.loaded.
                        block.invoke()
                        loadData.postValue(Resource.loaded)
                        callback.set(
                            Resource.loaded
                        )
                    } catch (throwable: Throwable) {
                        // Any Throwable goes to both loadData and callback, so callback always
                        // completes; postValue allows calls from a background thread.
                        loadData.postValue(Failure(throwable))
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
