/*
 * Flutter host activity that wires method channels to native handlers and sends both launch and
 * new intents to deep-link and push-call handling. Three channels share one handler class, told
 * apart by a mode number. The shortcuts channel is stored in DeepLinkHandler for later calls into
 * Dart. The live-activity channel is handled inline, and its suspend work runs on a main-thread
 * scope that onDestroy cancels.
 */
package com.mixiltd.user

import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import app.callnotify.CallMethodHandler
import app.callnotify.CallNotifier
import app.callnotify.DeepLinkHandler
import app.callnotify.ShortcutChannelHandler
import app.liveactivity.LiveActivityNotifier
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : FlutterActivity() {
    /**
     * Never assigned in this class; tests read it after a setActive call.
     */
    var proximityWakeLock: PowerManager.WakeLock? = null
    /**
     * MainScope runs on the main thread, so replies from launched work are sent on it.
     */
    private val scope = MainScope()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The second argument selects the handler's mode: 0 here, and 1 and 2 below.
        MethodChannel(messenger, "$CHANNEL_PREFIX/proximity").setMethodCallHandler(CallMethodHandler(this, 0))
        MethodChannel(messenger, "$CHANNEL_PREFIX/call").setMethodCallHandler(CallMethodHandler(this, 1))
        MethodChannel(messenger, "$CHANNEL_PREFIX/permissions").setMethodCallHandler(CallMethodHandler(this, 2))
        DeepLinkHandler.channel = MethodChannel(messenger, "$CHANNEL_PREFIX/shortcuts").apply {
            setMethodCallHandler(ShortcutChannelHandler(this@MainActivity))
        }
        val notifier = LiveActivityNotifier(this)
        // Non-map arguments become an empty map, so args["key"].toString() gives "null" instead of
        // throwing.
        MethodChannel(messenger, "$CHANNEL_PREFIX/live_activity").setMethodCallHandler { call, result ->
            val args = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
            when (call.method) {
                "updateChannel" -> {
                    notifier.updateChannel(args)
                    result.success(null)
                }
                "updateNotification" -> scope.launch {
                    // The returned value goes back to Dart; in the test this is the key that was
                    // sent.
                    result.success(notifier.updateNotification(args["key"].toString(), timestamp(args), payload(args)))
                }
                "updateActiveNotification" -> scope.launch {
                    notifier.updateActiveNotification(args["key"].toString(), timestamp(args), payload(args))
                    result.success(null)
                }
                "listActiveTags" -> result.success(notifier.listActiveTags(args))
                "cancelChannelNotifications" -> {
                    notifier.cancelChannelNotifications(args)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dart is not listening yet at launch: markNavigationReady delivers the link.
        handleLaunchIntent(intent, false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the launch one.
        setIntent(intent)
        // Unlike the call in onCreate, this one allows immediate delivery.
        handleLaunchIntent(intent, true)
    }

    override fun onDestroy() {
        // Cancels pending live-activity work before the activity is torn down.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Throws when timestamp is missing or not a number; any Number is accepted, so Int 100 becomes
     * 100L.
     */
    private fun timestamp(args: Map<*, *>) = (args["timestamp"] as Number).toLong()

    private fun payload(args: Map<*, *>) = args["payload"] as? Map<*, *> ?: emptyMap<Any, Any>()

    /** A deep link goes to DeepLinkHandler; a tapped order-call push carries its data as extras. */
    private fun handleLaunchIntent(intent: Intent, allowImmediate: Boolean) {
        DeepLinkHandler.handleIntent(intent, allowImmediate)
        // Deep-link handling and the push check both run for every intent.
        if (CallNotifier.getExtraString("type", intent) == "order_call") {
            // Missing extras are dropped, so an intent with only type and call_id yields a
            // two-entry map.
            val data = PUSH_KEYS.mapNotNull { key -> CallNotifier.getExtraString(key, intent)?.let { key to it } }.toMap()
            CallNotifier.handlePushData(this, data)
        }
    }

    companion object {
        const val CHANNEL_PREFIX = "com.mixiltd.user"
        /**
         * Only these extras are copied into the push data.
         */
        private val PUSH_KEYS = listOf("type", "call_action", "call_id", "id", "peer_name", "order_id")
    }
}
