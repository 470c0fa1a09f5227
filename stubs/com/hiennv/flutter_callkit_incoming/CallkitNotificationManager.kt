// Stand-in for the flutter_callkit_incoming plugin (not served on any registry here): posts the
// incoming-call notification, with Accept and Decline actions, and rings until it is cleared.
package com.hiennv.flutter_callkit_incoming

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Bundle

class CallkitNotificationManager(
    private val context: Context,
    private val soundPlayer: CallkitSoundPlayerManager,
) {
    private val notificationManager = context.getSystemService(NotificationManager::class.java)

    fun showIncomingNotification(data: Bundle) {
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH),
        )
        // The stub posts a plain notification with two action buttons and no full-screen intent,
        // unlike the plugin, which opens its own full-screen incoming-call screen.
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(data.getString(Data.EXTRA_CALLKIT_NAME_CALLER))
            .setContentText(data.getString(Data.EXTRA_CALLKIT_HANDLE))
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .addAction(action(data, CallkitIncomingBroadcastReceiver.ACTION_CALL_ACCEPT, Data.EXTRA_CALLKIT_TEXT_ACCEPT))
            .addAction(action(data, CallkitIncomingBroadcastReceiver.ACTION_CALL_DECLINE, Data.EXTRA_CALLKIT_TEXT_DECLINE))
            .build()
        notificationManager.notify(notificationId(data), notification)
        soundPlayer.play()
    }

    fun clearIncomingNotification(data: Bundle, accepted: Boolean) {
        soundPlayer.stop()
        notificationManager.cancel(notificationId(data))
    }

    private fun notificationId(data: Bundle) = data.getString(Data.EXTRA_CALLKIT_ID).hashCode()

    private fun action(data: Bundle, action: String, labelKey: String): Notification.Action {
        val intent = CallkitIncomingBroadcastReceiver.getIntent(context, action, data)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            notificationId(data),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Action.Builder(null as Icon?, data.getString(labelKey), pendingIntent).build()
    }

    companion object {
        const val CHANNEL_ID = "callkit_incoming_channel"
    }
}
