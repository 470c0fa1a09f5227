// Stand-in for the flutter_callkit_incoming plugin (not served on any registry here): takes the
// call's broadcasts and the notification's Accept/Decline actions, and hands each event to the
// registered callbacks.
package com.hiennv.flutter_callkit_incoming

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.hiennv.flutter_callkit_incoming.CallkitEventCallback.CallEvent

class CallkitIncomingBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val data = intent.getBundleExtra(EXTRA_CALLKIT_INCOMING_DATA) ?: return
        // Only accept, decline and ended are handled here; any other action, ACTION_CALL_INCOMING
        // included, is dropped, unlike the plugin's own receiver, which shows the incoming
        // notification and reports the event when that broadcast arrives.
        val event = when (intent.action) {
            ACTION_CALL_ACCEPT -> CallEvent.ACCEPT
            ACTION_CALL_DECLINE -> CallEvent.DECLINE
            ACTION_CALL_ENDED -> CallEvent.ENDED
            // An incoming call's notification is shown by the caller itself.
            else -> return
        }
        data.getString(Data.EXTRA_CALLKIT_ID)?.let { activeCalls.remove(it) }
        val manager = FlutterCallkitIncomingPlugin.getInstance()?.getCallkitNotificationManager()
            ?: CallkitNotificationManager(context, CallkitSoundPlayerManager(context))
        manager.clearIncomingNotification(data, event == CallEvent.ACCEPT)
        if (event == CallEvent.ACCEPT) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        FlutterCallkitIncomingPlugin.eventCallbacks.forEach { it.onCallEvent(event, data) }
    }

    companion object {
        const val ACTION_CALL_INCOMING = "com.hiennv.flutter_callkit_incoming.ACTION_CALL_INCOMING"
        const val ACTION_CALL_ACCEPT = "com.hiennv.flutter_callkit_incoming.ACTION_CALL_ACCEPT"
        const val ACTION_CALL_DECLINE = "com.hiennv.flutter_callkit_incoming.ACTION_CALL_DECLINE"
        const val ACTION_CALL_ENDED = "com.hiennv.flutter_callkit_incoming.ACTION_CALL_ENDED"
        const val EXTRA_CALLKIT_INCOMING_DATA = "EXTRA_CALLKIT_INCOMING_DATA"

        fun getIntentIncoming(context: Context, data: Bundle) = getIntent(context, ACTION_CALL_INCOMING, data)

        fun getIntentEnded(context: Context, data: Bundle) = getIntent(context, ACTION_CALL_ENDED, data)

        internal fun getIntent(context: Context, action: String, data: Bundle): Intent =
            Intent(context, CallkitIncomingBroadcastReceiver::class.java)
                .setAction(action)
                .putExtra(EXTRA_CALLKIT_INCOMING_DATA, data)
    }
}
