// Stand-in for the flutter_callkit_incoming plugin (not served on any registry here): the plugin
// instance that a FlutterEngine registers, its ringtone player and notification manager, and the
// native callbacks for call events.
package com.hiennv.flutter_callkit_incoming

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class FlutterCallkitIncomingPlugin private constructor(context: Context) {
    private val soundPlayer = CallkitSoundPlayerManager(context)
    private val notificationManager = CallkitNotificationManager(context, soundPlayer)

    fun getCallkitSoundPlayerManager(): CallkitSoundPlayerManager = soundPlayer

    fun getCallkitNotificationManager(): CallkitNotificationManager = notificationManager

    companion object {
        @Volatile
        private var instance: FlutterCallkitIncomingPlugin? = null
        internal val eventCallbacks = CopyOnWriteArraySet<CallkitEventCallback>()

        /** The plugin once a FlutterEngine has registered it, else null. */
        fun getInstance(): FlutterCallkitIncomingPlugin? = instance

        fun onAttachedToEngine(context: Context) {
            instance = FlutterCallkitIncomingPlugin(context)
        }

        fun registerEventCallback(callback: CallkitEventCallback) {
            eventCallbacks.add(callback)
        }
    }
}
