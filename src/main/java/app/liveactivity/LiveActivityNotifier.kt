/*
 * Posts, refreshes, lists and cancels ongoing delivery-ETA notifications that share one
 * notification channel and use a custom RemoteViews layout. The constructor must run first: it
 * creates the channel and the tap intent that every built notification reuses. Each notification
 * is keyed by a caller-supplied string, used as the tag and, through hashId, as the numeric id.
 * updateNotification always posts, while updateActiveNotification posts only when the stored
 * timestamp is older. buildNotification and buildSubtitle turn the payload map into the
 * notification's text and countdown.
 */
package app.liveactivity

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.RemoteViews

import androidx.core.app.NotificationManagerCompat

import com.mixiltd.user.MainActivity
import com.mixiltd.user.R

import java.math.BigInteger
import java.security.MessageDigest

class LiveActivityNotifier(private val context: MainActivity) {
  /**
   * Starts at the default and is replaced by updateChannel with the channel name; posting, listing
   * and cancelling all filter on this value.
   */
  private var channelId: String = DEFAULT_LIVE_ACTIVITY_CHANNEL_ID
  private val androidContext: Context
  private val contentIntent: PendingIntent

  init {
    androidContext = context.applicationContext
    val channelName = androidContext.getString(R.string.mixi_eta_title)
    val channelDesc = androidContext.getString(R.string.mixi_eta_title)
    // Passes the same localized string as name and description, so after construction channelId is
    // that string rather than the default.
    updateChannel(
      mapOf(
        "liveActivityChannelName" to channelName,
        "liveActivityChannelDescription" to channelDesc,
      ),
    )
    val launchIntent =
      Intent(androidContext, MainActivity::class.java).apply {
        // Tapping brings an existing MainActivity to the front instead of stacking a new copy.
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      }
    // A fixed request code with FLAG_UPDATE_CURRENT means every construction updates one shared
    // PendingIntent rather than adding another.
    contentIntent =
      PendingIntent.getActivity(
        androidContext,
        300,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
  }

  fun updateChannel(payload: Map<*, *>) {
    val channelName =
      payload["liveActivityChannelName"] as? String ?: "Live Activities"
    val channelDescription =
      payload["liveActivityChannelDescription"] as? String ?: "Live Activities Notifications"
    // The id is the name itself, so a different name creates a separate channel and leaves the
    // earlier one in place.
    channelId = channelName
    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // An existing channel is left as it is; the settings below apply only when the channel is
    // first created.
    if (notificationManager.getNotificationChannel(channelId) == null) {
      val channel =
        NotificationChannel(
          channelId,
          channelName,
          NotificationManager.IMPORTANCE_LOW,
        )
      channel.description = channelDescription
      channel.setSound(null, null)
      channel.enableVibration(false)
      channel.setShowBadge(false)
      channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      notificationManager.createNotificationChannel(channel)
    }
  }

  suspend fun updateNotification(
    key: String,
    timestamp: Long,
    notificationPayload: Map<*, *>,
  ): String? {
    val notificationId = hashId(key)
    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
    // Returns null when the user has turned notifications off, and the key once posted.
    if (!notificationsEnabled) {
      return null
    }
    val notification =
      Notification.Builder(context, channelId)
        .apply { extras.putLong("activity_timestamp", timestamp) }

    val notif = buildNotification(notification, notificationPayload)
    // Posting with the same tag and hashed id replaces the earlier notification instead of adding
    // one.
    notificationManager.notify(key, notificationId, notif)
    return key
  }

  suspend fun updateActiveNotification(
    key: String,
    timestamp: Long,
    notificationPayload: Map<*, *>,
  ) {
    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val activeNotifications = notificationManager.activeNotifications
    val targetNotificationId = hashId(key)
    // Matches on both tag and current channel, so a notification with the same tag on another
    // channel counts as absent.
    val existingNotification =
      activeNotifications.find { it.tag == key && it.notification.channelId == channelId }
    val existingTimestamp = existingNotification?.notification?.extras?.getLong("activity_timestamp")
    // Example: stored 500 and incoming 400 or 500 is skipped; with no match the stored value
    // counts as 0, so any positive timestamp posts.
    if ((existingTimestamp ?: 0L) >= timestamp ||
      !NotificationManagerCompat.from(context).areNotificationsEnabled()
    ) {
      return
    }
    val notification =
      Notification.Builder(context, channelId).apply { extras.putLong("activity_timestamp", timestamp) }
    val builtNotification = buildNotification(notification, notificationPayload)
    notificationManager.notify(key, targetNotificationId, builtNotification)
  }

  /** إشعار تتبّع الطلب الثابت بواجهة مخصّصة. */
  fun buildNotification(
    builder: Notification.Builder,
    payload: Map<*, *>,
  ): Notification {
    val remoteViews =
      RemoteViews(androidContext.packageName, R.layout.mixi_eta_live_activity)
    remoteViews.setTextViewText(
      R.id.eta_title,
      androidContext.getString(R.string.mixi_eta_title),
    )
    val subtitle = buildSubtitle(payload)
    remoteViews.setTextViewText(R.id.eta_subtitle, subtitle)
    remoteViews.setViewVisibility(
      R.id.eta_subtitle,
      if (subtitle.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE,
    )

    // targetTime is epoch milliseconds; a missing or past target leaves the chronometer unset.
    val targetTimeMs = (payload["targetTime"] as? Number)?.toLong()
    if (targetTimeMs != null) {
      val delta = targetTimeMs - System.currentTimeMillis()
      if (delta > 0) {
        // Converts wall-clock time to the elapsedRealtime base the chronometer needs: a target
        // 600000 ms ahead gives a base of now + 600000, counting down from 10:00.
        val base = SystemClock.elapsedRealtime() + delta
        remoteViews.setChronometer(R.id.eta_chronometer, base, null, true)
        remoteViews.setChronometerCountDown(R.id.eta_chronometer, true)
      }
    }

    // Plain content text for when the custom view is not shown; an empty subtitle falls back to
    // the title.
    val fallbackText =
      buildSubtitle(payload).ifEmpty { androidContext.getString(R.string.mixi_eta_title) }

    // Ongoing and alert-once, so repeated updates refresh silently and the user cannot swipe it
    // away.
    return builder
      .setSmallIcon(R.drawable.ic_mixi_delivery)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setContentTitle(androidContext.getString(R.string.mixi_eta_title))
      .setContentText(fallbackText)
      .setContentIntent(contentIntent)
      .setStyle(Notification.DecoratedCustomViewStyle())
      .setCustomContentView(remoteViews)
      .setCustomBigContentView(remoteViews)
      .setPriority(Notification.PRIORITY_LOW)
      .setCategory(Notification.CATEGORY_PROGRESS)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .build()
  }

  /** نص الإشعار: دقائق الوصول + حالة الطلب المختصرة. */
  fun buildSubtitle(payload: Map<*, *>): String {
    val etaMinutes = payload["etaMinutes"]?.toString().orEmpty()
    val orderStatus = payload["orderStatus"]?.toString().orEmpty()
    val statusText = androidContext.getString(R.string.mixi_eta_subtitle_default)
    // Example: etaMinutes 12 with status order_in_the_way gives "12 دقيقة — " plus the default
    // status string; the status alone gives just that string; neither gives "", which hides the
    // subtitle view.
    return when {
      orderStatus == "order_in_the_way" && etaMinutes.isNotEmpty() ->
        "$etaMinutes دقيقة — $statusText"
      orderStatus == "order_in_the_way" -> statusText
      etaMinutes.isNotEmpty() -> "$etaMinutes دقيقة"
      else -> ""
    }
  }

  fun listActiveTags(args: Map<*, *>): List<String> {
    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val activeNotifications =
      notificationManager.activeNotifications.filter {
        it.notification.channelId == channelId
      }
    // Returns only tags; notifications posted without a tag are dropped.
    return activeNotifications.mapNotNull { it.tag }
  }

  fun cancelChannelNotifications(args: Map<*, *>) {
    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val activeNotifications =
      notificationManager.activeNotifications.filter {
        it.notification.channelId == channelId
      }
    for (activeNotification in activeNotifications) {
      // Cancels by tag and id, the same pair used when posting.
      notificationManager.cancel(activeNotification.tag, activeNotification.id)
    }
  }

  companion object {
    private const val DEFAULT_LIVE_ACTIVITY_CHANNEL_ID = "Live Activities"

    /** معرّف الإشعار: SHA-256 للمفتاح مطويًّا إلى int. */
    @JvmStatic
    fun hashId(key: String): Int {
      // Hashes the UTF-8 bytes, so the same key always yields the same id across runs.
      val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
      // Reads the 32-byte digest as a signed big integer, takes its absolute value, then keeps the
      // low 32 bits as the id.
      return BigInteger(digest).abs().toInt()
    }
  }
}
