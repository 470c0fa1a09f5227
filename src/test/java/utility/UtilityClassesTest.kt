/*
 * Exercises the utility classes through the calls their callers make and checks only what comes
 * out. MultiTaskRunnable is built with several argument lists, and TagIterator serves both as a
 * map's key iterator and as a typed view tag. Robolectric supplies views, the accessibility
 * manager and the main looper. A local HttpServer serves the JSON fetch, and the stub
 * BinaryMessenger records what would reach Dart.
 */
package utility

import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.MutableLiveData
import app.sync.FetchAndNotifyLambda
import app.sync.SyncEvent
import app.sync.SyncScope
import app.sync.SyncSource
import collections.MapBuilder
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MultiTaskRunnable
import com.google.common.util.concurrent.RunningState
import com.google.common.util.concurrent.SettableFuture
import com.mixiltd.user.R
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rand.ThreadLocalRandomSource
import status.Failure
import status.Resource
import tasks.Thunk
import threads.NamedDaemonThreadFactory
import view.tags.PlatformDelegateAdapter
import view.tags.TagIterator
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref

/** The utility classes, each called as its callers call it. */
@RunWith(RobolectricTestRunner::class)
class UtilityClassesTest {

    /** Iterates a map's keys, as the iterators built on TagIterator do. */
    private class KeyIterator(map: MapBuilder) : TagIterator(map) {
        /**
         * The order of steps matters. The modification check runs first, then lastIndex is fixed
         * to the current slot before index moves on, and only after that are removed slots
         * skipped. So the key read is the one just passed, and index already rests on the next
         * live slot or the end.
         */
        fun next(): Any? {
            checkModCount()
            lastIndex = index++
            skipInvalidEntries()
            return (source as MapBuilder).keysArray[lastIndex]
        }

        override fun readValue(view: View): Any? = null

        override fun writeValue(view: View, value: Any?) {}

        override fun isValueChanged(oldValue: Any?, newValue: Any?) = false
    }

    /** A view tag of type String, read and written directly from [minSdk] on. */
    private class TextTag(minSdk: Int) : TagIterator(R.id.eta_title, String::class.java, AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT, minSdk) {
        /**
         * Keeps every value given to writeValue, so a test can tell a direct write from a value
         * kept in the view's tag.
         */
        val written = mutableListOf<Any?>()

        override fun readValue(view: View): Any? = null

        override fun writeValue(view: View, value: Any?) {
            written.add(value)
        }

        /**
         * Plain inequality decides a change, so the second, equal "Fruit" below counts as no
         * change.
         */
        override fun isValueChanged(oldValue: Any?, newValue: Any?) = oldValue != newValue
    }

    @Test
    fun sequencedTaskListenerHandsOnResultOrCancelsOnce() {
        val local = SettableFuture.create<Any?>()
        val sender = SettableFuture.create<Any?>().apply { set("sent") }
        MultiTaskRunnable(sender, local, Futures.immediateFuture<Any?>("done"), SettableFuture.create<Any?>(), AtomicReference(RunningState.NOT_RUN), 0).run()
        assertEquals("done", local.get())

        val cancels = AtomicInteger()
        // Never completes and counts its cancel calls, passing everything else to a
        // SettableFuture; each cancel reports success.
        val pending = object : Future<Any?> by SettableFuture.create<Any?>() {
            override fun cancel(mayInterruptIfRunning: Boolean) = cancels.incrementAndGet() > 0
        }
        val state = AtomicReference(RunningState.NOT_RUN)
        val task = MultiTaskRunnable(pending, SettableFuture.create<Any?>(), Futures.immediateFuture<Any?>(null), Futures.immediateCancelledFuture<Any?>(), state, 0)
        task.run()
        task.run()
        // Two runs with a cancelled input must cancel pending only once and leave the shared state
        // CANCELLED.
        assertEquals(1, cancels.get())
        assertEquals(RunningState.CANCELLED, state.get())
    }

    @Test
    fun webViewRequestsReachDart() {
        val messenger = BinaryMessenger()
        val client = WebViewClientProxyApi.WebViewClientImpl(WebViewClientProxyApi(messenger))
        val view = WebView(RuntimeEnvironment.getApplication())
        // Only the String arguments reach Dart, since the proxy API drops the view and the auth
        // handler; each request becomes one recorded call, in order.
        MultiTaskRunnable(client, view, "realm", "account", "args", 1).run()
        MultiTaskRunnable(client, view, object : HttpAuthHandler() {}, "shop.example", "admin", 2).run()
        assertEquals(
            listOf(
                "onReceivedLoginRequest" to mapOf("realm" to "realm", "account" to "account", "args" to "args"),
                "onReceivedHttpAuthRequest" to mapOf("host" to "shop.example", "realm" to "admin"),
            ),
            messenger.sentToDart.map { it.second.method to it.second.arguments },
        )
    }

    @Test
    fun jsonFieldIsFetchedAndWaiterWoken() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of 0 makes the response chunked, so the body needs no length up front; -1 on
        // /broken sends no body at all.
        server.createContext("/doc") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write("{\"token\":\"fresh\"}".toByteArray()) } }
        server.createContext("/broken") { it.sendResponseHeaders(500, -1); it.close() }
        server.start()
        try {
            // The failing /broken fetch must leave "old" in place, and /doc must replace it with
            // the token field's value, "fresh".
            val result = Ref.ObjectRef<String>().apply { element = "old" }
            for ((path, expected) in listOf("/broken" to "old", "/doc" to "fresh")) {
                val lock = ReentrantLock()
                val condition = lock.newCondition()
                val url = URL("http://127.0.0.1:${server.address.port}$path")
                // The worker starts while the lock is held, and await releases it, so its signal,
                // which needs the lock, cannot come before the wait. A failed fetch must signal
                // too, and the time bound turns a missing signal into a failure instead of a hang.
                lock.withLock {
                    thread { MultiTaskRunnable(url, result, "token", lock, condition, 3).run() }
                    assertTrue(condition.await(10, TimeUnit.SECONDS))
                }
                assertEquals(expected, result.element)
            }
        } finally {
            server.stop(0)
        }
    }

    /** Runs [block] as a traced operation; gives what the LiveData and the future got. */
    private fun traced(block: Thunk<Unit>): Pair<Any?, ListenableFuture<Any?>> {
        val data = MutableLiveData<Any?>()
        // getFuture runs this resolver at once, so the runnable has run before getFuture returns;
        // "load" only labels the future.
        val future = CallbackToFutureAdapter.getFuture<Any?> { completer ->
            MultiTaskRunnable(null, "load", block, data, completer, 4).run()
            "load"
        }
        shadowOf(Looper.getMainLooper()).idle()
        return data.value to future
    }

    @Test
    fun tracedOperationReportsSuccessOrFailure() {
        // A block that returns must give Resource.loaded to both the LiveData and the future. A
        // block that throws must give a Failure holding that very throwable and must fail the
        // future with it as the cause.
        val (loaded, done) = traced { }
        assertSame(Resource.loaded, loaded)
        assertSame(Resource.loaded, done.get())
        val error = IllegalStateException("boom")
        val (failure, failed) = traced { throw error }
        assertSame(error, (failure as Failure).throwable)
        assertSame(error, assertThrows(ExecutionException::class.java) { failed.get() }.cause)
    }

    @Test
    fun tagIteratorWalksLiveSlotsAndGuardsChanges() {
        // Slots 0 to 2 hold a, b and c. With slot 0 removed, a new iterator already stands at
        // index 1.
        val map = MapBuilder()
        listOf("a", "b", "c").forEach { map.put(it, it.uppercase()) }
        map.removeEntryAt(0)
        val keys = KeyIterator(map)
        assertEquals(1, keys.index)
        assertEquals("b", keys.next())
        // Removing marks slot 1 with a negative presence entry; a second remove without a new next
        // is refused.
        keys.remove()
        assertTrue(map.presenceArray[1] < 0)
        assertThrows(IllegalStateException::class.java) { keys.remove() }
        assertEquals("c", keys.next())
        assertFalse(keys.hasNext())
        map.put("d", "D")
        // The put changes the map after the iterator was made, so even a finished iterator throws
        // on remove.
        assertThrows(ConcurrentModificationException::class.java) { keys.remove() }

        // An iterator over a built map may still walk it, but it refuses remove.
        val readOnly = KeyIterator(map.build())
        readOnly.next()
        assertThrows(UnsupportedOperationException::class.java) { readOnly.remove() }
    }

    @Test
    fun viewTagChangeIsAnnounced() {
        val context = RuntimeEnvironment.getApplication()
        // Views send accessibility events only while the manager is enabled, so without this line
        // the recorder would get nothing.
        shadowOf(context.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
        val events = mutableListOf<AccessibilityEvent>()
        val recorder = object : View.AccessibilityDelegate() {
            override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) {
                events.add(event)
            }
        }
        val view = View(context).apply { accessibilityDelegate = recorder }
        // No SDK that Robolectric runs reaches 99, so the value goes to the view's tag. The
        // delegate is wrapped in a PlatformDelegateAdapter that still holds the recorder, and
        // exactly one text content-change event goes out.
        val tag = TextTag(minSdk = 99)
        tag.setViewValue(view, "Fruit")
        tag.setViewValue(view, "Fruit")
        assertEquals("Fruit", view.getTag(R.id.eta_title))
        assertSame(recorder, (view.accessibilityDelegate as PlatformDelegateAdapter).wrapper.original)
        assertEquals(listOf(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED to AccessibilityEvent.CONTENT_CHANGE_TYPE_TEXT), events.map { it.eventType to it.contentChangeTypes })

        // At 28 the value goes through writeValue instead, and the view's tag keeps "Fruit".
        val direct = TextTag(minSdk = 28)
        direct.setViewValue(view, "Meat")
        assertEquals(listOf<Any?>("Meat"), direct.written)
        assertEquals("Fruit", view.getTag(R.id.eta_title))
    }

    @Test
    fun fetchAndNotifyWritesKeyAndPublishes() {
        val source = SyncSource()
        val published = mutableListOf<SyncEvent>()
        source.events.subscribe { published.add(it) }
        // Each run adds 1 to the shared value and records its key in scope.keys. Only lambdas
        // built with true publish, giving the key, the key's hash (0 for null) and the running
        // count. So null gives SyncEvent(null, 0, 2), and "quiet" publishes nothing while value
        // still reaches 3.
        val scope = SyncScope()
        val value = Ref.IntRef()
        runBlocking {
            FetchAndNotifyLambda(value, source, "cart", true)(scope)
            FetchAndNotifyLambda(value, source, null, true)(scope)
            FetchAndNotifyLambda(value, source, "quiet", false)(scope)
        }
        assertEquals(3, value.element)
        assertEquals(listOf("cart", null, "quiet"), scope.keys)
        assertEquals(listOf(SyncEvent("cart", "cart".hashCode(), 1), SyncEvent(null, 0, 2)), published)
    }

    @Test
    fun randomSourceStaysInRangeAndThreadsAreNamed() {
        val source = ThreadLocalRandomSource()
        // The upper bound is excluded, so only 5, 6 and 7 may come out.
        assertTrue((1..200).map { source.randomInt(5, 8) }.all { it in 5 until 8 })
        // A daemon thread does not keep the JVM running once the other threads end.
        val thread = NamedDaemonThreadFactory("sync-worker", true).newThread {}!!
        assertEquals("sync-worker", thread.name)
        assertTrue(thread.isDaemon)
    }
}
