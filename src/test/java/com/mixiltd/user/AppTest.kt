/*
 * Runs the whole app under Robolectric against a local HTTP server that records each request.
 * setUp resets shared static state, creates the init provider and points the saved base URL at the
 * server. Each test launches MainActivity with an intent, calls channels as Dart would, and idles
 * the main looper so queued work runs. It then checks notifications, window flags, shortcuts,
 * started activities, messages to Dart and recorded requests. Requests arrive on the server's
 * thread and are read through a blocking queue with a timeout.
 */
package com.mixiltd.user

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import app.callnotify.CallNotifier
import app.callnotify.CallRejectHelper
import app.callnotify.DeepLinkHandler
import com.hiennv.flutter_callkit_incoming.CallkitNotificationManager
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import com.hiennv.flutter_callkit_incoming.activeCalls
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import v4.IncomingCallState
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The app, started as Android starts it and driven through the channels as Dart drives it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /** Method, path, Authorization header and body of each request the backend got. */
    private val requests = LinkedBlockingQueue<List<String?>>()
    /**
     * Created fresh in setUp and stopped in tearDown, so each test gets its own port.
     */
    private lateinit var server: HttpServer
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through controller on each use; after newIntent it is still the same activity.
     */
    private val activity get() = controller.get()
    /**
     * The !! throws NullPointerException if the activity has no engine yet.
     */
    private val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val notifications get() = activity.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        // Port 0 asks the system for a free port, and the actual port is read back from
        // server.address below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each request body is read fully, then recorded with the method, path and Authorization
        // header before the reply is sent.
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            requests.add(listOf(exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), body))
            // A length of -1 means an empty response body; close then ends the exchange.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        // Handlers run on the server's own thread, which is why the queue is a blocking one.
        server.start()
        // These objects hold state outside any activity, so each test starts with them cleared.
        DeepLinkHandler.channel = null
        DeepLinkHandler.channelReady = false
        DeepLinkHandler.pendingNavigation = null
        IncomingCallState.active = false
        IncomingCallState.launchedForIncomingCall = false
        // Runs the provider's onCreate, which sets appContext; the !! on the next line depends on
        // this order.
        Robolectric.setupContentProvider(MixiInitProvider::class.java)
        // commit writes synchronously, so the URL is stored before any activity starts.
        MixiInitProvider.appContext!!.getSharedPreferences("mixi_call", Context.MODE_PRIVATE).edit()
            .putString("base_url", "http://127.0.0.1:${server.address.port}").commit()
    }

    @After
    fun tearDown() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0)
    }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        // setup takes the activity to the resumed state before the looper is idled.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
    }

    /**
     * Runs main-looper tasks that are already due; delayed tasks need idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idling after the call lets work launched on the main scope send its reply before the test
     * reads it.
     */
    private fun dart(channel: String, method: String, arguments: Any? = null): BinaryMessenger.Reply =
        messenger.callFromDart("com.mixiltd.user/$channel", method, arguments).also { idle() }

    /**
     * Keeps only calls to the given method and returns their arguments in send order.
     */
    private fun sentToDart(method: String) = messenger.sentToDart.filter { it.second.method == method }.map { it.second.arguments }

    /**
     * Waits up to the given number of seconds for a request, and returns null if none arrives.
     */
    private fun nextRequest(seconds: Long = 5) = requests.poll(seconds, TimeUnit.SECONDS)

    private fun pushIntent(vararg extras: Pair<String, String>) = Intent(Intent.ACTION_MAIN).apply {
        extras.forEach { (key, value) -> putExtra(key, value) }
    }

    /**
     * Returns the first active notification on the call channel, or null when none is showing.
     */
    private fun callNotification() = notifications.activeNotifications
        .firstOrNull { it.notification.channelId == CallkitNotificationManager.CHANNEL_ID }?.notification

    @Test
    fun proximityLockFollowsSetActive() {
        launch()
        val power = activity.getSystemService(PowerManager::class.java)
        // Support reads false until the shadow reports the proximity wake-lock level as supported.
        assertEquals(false, dart("proximity", "isSupported").value)
        shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        assertEquals(true, dart("proximity", "isSupported").value)
        dart("proximity", "setActive", true)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // A non-Boolean argument is expected to release the lock.
        dart("proximity", "setActive", "yes")
        assertFalse(activity.proximityWakeLock!!.isHeld)
    }

    @Test
    @Suppress("DEPRECATION")
    fun showOnLockScreenSetsAndClearsWindowFlags() {
        launch()
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        dart("call", "setShowOnLockScreen", true)
        // The mask checks only these two flags, so other window flags don't affect the result.
        assertEquals(flags, activity.window.attributes.flags and flags)
        dart("call", "setShowOnLockScreen", false)
        assertEquals(0, activity.window.attributes.flags and flags)
    }

    @Test
    fun rejectOnServerPostsToBackend() {
        launch()
        dart("call", "rejectOnServer", mapOf("call_id" to "mixi-call-17", "token" to "abc"))
        // The prefixed call id ends in 17, which becomes the id in the path, and the token gets a
        // Bearer prefix.
        assertEquals(listOf("POST", "/api/v1/customer/order-call/17/reject", "Bearer abc", "{}"), nextRequest())
        dart("call", "rejectOnServer", mapOf("call_id" to "0", "token" to "abc"))
        dart("call", "rejectOnServer", mapOf("call_id" to "17"))
        // Neither a zero id nor a missing token with none stored sends a request; one second is
        // enough to see that nothing arrives.
        assertNull(nextRequest(1))
    }

    @Test
    fun incomingCallLaunchFlag() {
        launch()
        dart("call", "hideForIncomingCall")
        // hideForIncomingCall sets the flag, and clearIncomingHide resets it.
        assertEquals(true, dart("call", "wasLaunchedForIncomingCall").value)
        dart("call", "clearIncomingHide")
        assertEquals(false, dart("call", "wasLaunchedForIncomingCall").value)
    }

    @Test
    fun syncedTokenIsKeptForLaterRejects() {
        launch()
        dart("call", "syncAuthToken", "  tok  ")
        // Surrounding spaces are trimmed before the token is saved.
        assertEquals("tok", activity.getSharedPreferences("mixi_call", Context.MODE_PRIVATE).getString("token", null))
        dart("call", "rejectOnServer", mapOf("call_id" to 17))
        // An Int call id works too, and the stored token is used when no token is passed.
        assertEquals("Bearer tok", nextRequest()!![2])
    }

    @Test
    fun cancelAppAlertsRemovesCallNotificationsNowAndLater() {
        launch()
        fun post(channel: String, id: Int) {
            // Each channel must exist before a notification can be posted on it.
            notifications.createNotificationChannel(NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_HIGH))
            notifications.notify(id, Notification.Builder(activity, channel).setSmallIcon(R.drawable.mixi_green).build())
        }
        post("mixi_incoming_call", 1)
        post("high_importance_channel", 2)
        post("orders", 3)
        dart("call", "cancelAppAlerts")
        // The two call channels are cleared, and the notification on orders stays.
        assertEquals(listOf(3), notifications.activeNotifications.map { it.id })
        post("mixi_channel_id", 4)
        // Two seconds of looper time let the delayed clears run, which remove a call notification
        // posted after the first call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(3), notifications.activeNotifications.map { it.id })
    }

    @Test
    fun stopRingtoneSilencesRingingCall() {
        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // Without media info for the default ringtone, the shadow player cannot prepare it; 30000
        // is its duration in milliseconds and 0 its preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MixiInitProvider.appContext, ringtone), ShadowMediaPlayer.MediaInfo(30_000, 0))
        launch(pushIntent("type" to "order_call", "call_id" to "mixi-call-17"))
        val player = FlutterCallkitIncomingPlugin.getInstance()!!.getCallkitSoundPlayerManager()
        // The push intent alone starts the ringtone.
        assertTrue(player.isPlaying)
        dart("call", "stopRingtone")
        assertFalse(player.isPlaying)
    }

    @Test
    fun openAppPermissionsShowsAppDetails() {
        launch()
        dart("permissions", "openAppPermissions", mapOf("permissionType" to "notification"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // The URI carries the app's package name.
        assertEquals(Uri.parse("package:com.mixiltd.user"), started.data)
    }

    @Test
    fun shortcutsFollowIndexedCategories() {
        launch()
        val shortcuts = activity.getSystemService(ShortcutManager::class.java)
        val categories = listOf(
            mapOf("id" to "4", "name" to "Fresh vegetables"),
            mapOf("id" to "3", "name" to " Fruit "),
            mapOf("id" to "18", "name" to ""),
        )
        dart("shortcuts", "indexCategories", categories)
        // Long names are cut to nine characters plus an ellipsis, names are trimmed, an empty name
        // gets a fixed label, and a search shortcut is added.
        assertEquals(
            mapOf("category_4" to "Fresh veg…", "category_3" to "Fruit", "category_18" to "اللحوم", "search" to "بحث"),
            shortcuts.dynamicShortcuts.associate { it.id to it.shortLabel.toString() },
        )
        dart("shortcuts", "clearSpotlightIndex")
        // Clearing removes every dynamic shortcut, including search.
        assertEquals(0, shortcuts.dynamicShortcuts.size)
        dart("shortcuts", "indexShortcutCategories")
        // Re-indexing rebuilds from the last categories sent, and the long label keeps the full
        // name.
        assertEquals("Fresh vegetables", shortcuts.dynamicShortcuts.single { it.id == "category_4" }.longLabel)
    }

    @Test
    fun deepLinksReachDart() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/category/4?name=Fruit")))
        val fruit = mapOf("type" to "category", "id" to "4", "name" to "Fruit")
        // The launch link waits until Dart asks for it; the second ask returns null, so it is
        // handed out only once.
        assertEquals(fruit, dart("shortcuts", "getPendingNavigation").value)
        assertNull(dart("shortcuts", "getPendingNavigation").value)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/category/4?name=Fruit")))
        // Before markNavigationReady, a link from a new intent is held rather than sent; the www
        // host is accepted as well.
        assertEquals(emptyList<Any?>(), sentToDart("onNavigationRequested"))
        dart("shortcuts", "markNavigationReady")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mixi://product/9")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/category/4")))
        // markNavigationReady sends the held link, the custom-scheme product link goes out at
        // once, and the other host is ignored.
        assertEquals(listOf(fruit, mapOf("type" to "product", "id" to "9")), sentToDart("onNavigationRequested"))
    }

    @Test
    fun orderCallPushShowsAndEndsCall() {
        launch(pushIntent("type" to "order_call", "call_id" to "mixi-call-17", "peer_name" to "Sami", "order_id" to "55"))
        val shown = callNotification()!!
        // The order id appears in the notification text.
        assertEquals("طلب #55", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("قبول", "رفض"), shown.actions.map { it.title })
        // The call uuid ends in hex 11, which is 17, the call id.
        val uuid = "00000000-0000-4000-8000-000000000011"
        assertTrue(uuid in activeCalls)
        assertTrue(IncomingCallState.active)
        // An ended action on the same call id removes the notification, the active call and the
        // flag.
        controller.newIntent(pushIntent("type" to "order_call", "call_id" to "mixi-call-17", "call_action" to "ended"))
        idle()
        assertNull(callNotification())
        assertFalse(uuid in activeCalls)
        assertFalse(IncomingCallState.active)
    }

    @Test
    fun declineFromNotificationRejectsOnServer() {
        launch()
        dart("call", "syncAuthToken", "tok")
        controller.newIntent(pushIntent("type" to "order_call", "call_id" to "mixi-call-17"))
        // Sending the decline action's PendingIntent runs the decline path, and idle lets it
        // finish.
        callNotification()!!.actions.single { it.title == "رفض" }.actionIntent.send()
        idle()
        // The reject request carries the synced token, and afterwards the call notification is
        // gone.
        assertEquals(listOf("POST", "/api/v1/customer/order-call/17/reject", "Bearer tok", "{}"), nextRequest())
        assertNull(callNotification())
    }

    @Test
    fun etaNotificationFollowsDart() {
        launch()
        val payload = mapOf("etaMinutes" to 12, "orderStatus" to "order_in_the_way")
        val posted = dart("live_activity", "updateNotification", mapOf("key" to "order-1", "timestamp" to 100L, "payload" to payload))
        assertEquals("order-1", posted.value)
        fun text() = notifications.activeNotifications.single().notification.extras.getString(Notification.EXTRA_TEXT)
        assertEquals("12 دقيقة — طلبك في الطريق", text())
        // Timestamp 50 is older than 100, so this update is ignored and the text stays the same.
        dart("live_activity", "updateActiveNotification", mapOf("key" to "order-1", "timestamp" to 50L, "payload" to mapOf("etaMinutes" to 3)))
        assertEquals("12 دقيقة — طلبك في الطريق", text())
        assertEquals(listOf("order-1"), dart("live_activity", "listActiveTags").value)
        dart("live_activity", "cancelChannelNotifications")
        assertEquals(0, notifications.activeNotifications.size)
        // An unknown method gets notImplemented from the else branch.
        assertTrue(dart("live_activity", "unknown").isNotImplemented)
    }

    @Test
    fun callIdsAndTokensAreNormalized() {
        // The number is written in hex in the last uuid group, so 255 becomes ff.
        assertEquals("00000000-0000-4000-8000-0000000000ff", CallNotifier.toCallUuid("mixi-call-255"))
        // Spaces are trimmed first, and parseCallId reads the hex back, so ff gives 255.
        assertEquals(255L, CallRejectHelper.parseCallId(CallNotifier.toCallUuid(" 255 ")))
        // The last group of another uuid, 2a, is read as 42.
        assertEquals(42L, CallRejectHelper.parseCallId("123e4567-e89b-12d3-a456-00000000002a"))
        assertEquals("00000000-0000-4000-8000-000000000000", CallNotifier.toCallUuid("abc"))
        // A value of NULL in any case gives null, and so does an unexpected prefix such as
        // call-17.
        assertNull(CallRejectHelper.parseCallId("NULL"))
        assertNull(CallRejectHelper.parseCallId("call-17"))
        // Spaces and then quotes are stripped, and a quoted null counts as no token.
        assertEquals("abc", CallRejectHelper.cleanToken(" \"abc\" "))
        assertNull(CallRejectHelper.cleanToken("\"null\""))
        // Case and surrounding spaces are ignored.
        assertTrue(CallNotifier.isEndedAction(" HangUp "))
        assertFalse(CallNotifier.isEndedAction("ringing"))
        assertFalse(CallNotifier.isEndedAction(null))
    }

    @Test
    fun routesNeedKnownFirstSegmentAndId() {
        fun route(link: String) = Uri.parse(link).let { DeepLinkHandler.buildRouteArguments(it.pathSegments, it) }
        // The first segment matches regardless of case, and segments after the id are ignored.
        assertEquals(mapOf("type" to "order", "id" to "7"), route("https://shop.example/Order/7/extra"))
        // search needs no id.
        assertEquals(mapOf("type" to "search"), route("https://shop.example/search"))
        // A category without an id and the unknown segment cart both give null.
        assertNull(route("https://shop.example/category"))
        assertNull(route("https://shop.example/cart/1"))
    }

    @Test
    fun declineTakesFirstIdFound() {
        val context = MixiInitProvider.appContext!!
        context.getSharedPreferences("mixi_call", Context.MODE_PRIVATE).edit().putString("token", "tok").commit()
        val nested = Bundle().apply {
            // In a nested bundle this key is taken before call_id, so 5 wins over 6.
            putString("mixi_call_id", "5")
            putString("call_id", "6")
        }
        CallRejectHelper.handleDecline(context, Bundle().apply { putBundle("EXTRA_CALLKIT_INCOMING_DATA", nested) })
        assertEquals("/api/v1/customer/order-call/5/reject", nextRequest()!![1])
        val flat = Bundle().apply {
            putString("call_id", "null")
            // The "null" and blank call_id values are skipped, and the id in the extra map then
            // gives 8.
            putSerializable("EXTRA_CALLKIT_EXTRA", hashMapOf("call_id" to " ", "id" to "mixi-call-8"))
            putString("EXTRA_CALLKIT_ID", CallNotifier.toCallUuid("9"))
        }
        CallRejectHelper.handleDecline(context, flat)
        assertEquals("/api/v1/customer/order-call/8/reject", nextRequest()!![1])
        flat.remove("EXTRA_CALLKIT_EXTRA")
        // Without the extra map, the callkit id uuid is parsed back to 9.
        CallRejectHelper.handleDecline(context, flat)
        assertEquals("/api/v1/customer/order-call/9/reject", nextRequest()!![1])
    }
}
