package app.callnotify

import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Cancels call-related notifications.
 */
object CallNotifications {
    /** Notification channel ids whose notifications are cancelled. */
    val CALL_CHANNEL_IDS = setOf(
        "mixi_channel_id",
        "mixi_incoming_call",
        "high_importance_channel",
    )

    /**
     * Best-effort: remove call-related notifications. Safe to call when none exist.
     */
    fun cancelCallNotifications(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
            // Return quietly if the notification service is unavailable.
            as? NotificationManager ?: return
        for (sbn in nm.activeNotifications) {
            val channel = sbn.notification.channelId
            // Notifications with no channel are never cancelled.
            if (channel != null && channel in CALL_CHANNEL_IDS) {
                nm.cancel(sbn.tag, sbn.id)
            }
        }
    }

    /** Cancel now and again after a few short delays. */
    fun cancelCallNotificationsDelayed(context: Context) {
        // Use the application context so the delayed callbacks do not hold the activity.
        val appContext = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        cancelCallNotifications(appContext)
        // Cancel again at 120, 400, 900 and 1800 ms to catch call notifications posted just after
        // the first pass.
        for (delay in listOf(120L, 400L, 900L, 1800L)) {
            main.postDelayed({ cancelCallNotifications(appContext) }, delay)
        }
    }
}
