package app.callnotify

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.hiennv.flutter_callkit_incoming.CallkitIncomingBroadcastReceiver
import com.hiennv.flutter_callkit_incoming.CallkitNotificationManager
import com.hiennv.flutter_callkit_incoming.CallkitNotificationService
import com.hiennv.flutter_callkit_incoming.CallkitSoundPlayerManager
import com.hiennv.flutter_callkit_incoming.Data
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import com.hiennv.flutter_callkit_incoming.addCall

import v4.IncomingCallState

import java.util.HashMap

/**
 * Shows incoming call notification + plays ringtone.
 */
object CallNotifier {

  /** Fallback player for notification managers created without the plugin instance. */
  @Volatile
  private var soundPlayer: CallkitSoundPlayerManager? = null

  /** Stops the ringtone of both the fallback player and the plugin's player. */
  fun stopRingtone() {
    try { soundPlayer?.stop() } catch (_: Exception) {}
    try {
      FlutterCallkitIncomingPlugin.getInstance()?.getCallkitSoundPlayerManager()?.stop()
    } catch (_: Exception) {}
  }

  /**
   * Dismiss incoming call: send the ended broadcast, clear native notifications and stop the
   * notification service.
   */
  fun endCall(context: Context, callId: String?) {
    // The state is cleared before teardown, so it is off even when the later steps fail.
    IncomingCallState.active = false
    stopRingtone()
    val uuid = toCallUuid(callId)
    val data = Data(hashMapOf("id" to uuid))
    val extras = data.toBundle()
    val app = context.applicationContext
    // Each step is caught on its own, so one failure does not skip the others.
    try {
      app.sendBroadcast(CallkitIncomingBroadcastReceiver.getIntentEnded(app, extras))
    } catch (_: Exception) {}
    try {
      getNotificationManager(app).clearIncomingNotification(extras, false)
    } catch (_: Exception) {}
    try {
      CallkitNotificationService.stopService(app)
    } catch (_: Exception) {}
    // The ringtone is stopped again after the broadcast, notification clear and service stop.
    stopRingtone()
  }

  /** Trimmed string extra, falling back to any extra value; null when empty or "null". */
  fun getExtraString(key: String, intent: Intent): String? {
    // A literal "null" string counts as absent.
    intent.getStringExtra(key)?.trim()?.takeIf { it.isNotEmpty() && it != "null" }?.let { return it }
    // Non-string extras, such as a numeric id, are read through toString.
    val v = intent.extras?.get(key)?.toString()?.trim()
    return if (v.isNullOrEmpty() || v == "null") null else v
  }

  /** True when call_action indicates call ended (stop ringtone; do not show incoming UI). */
  fun isEndedAction(action: String?): Boolean {
    // Matching ignores case and surrounding spaces; a null action is never an end.
    val a = action?.trim()?.lowercase().orEmpty()
    return a == "ended" || a == "end" || a == "hangup" || a == "reject" || a == "timeout" || a == "cancel"
  }

  /** Normalize call ID to UUID format for CallKit. */
  fun toCallUuid(callId: String?): String {
    val id = callId?.trim().orEmpty()
    // An id that already carries the fixed UUID prefix is returned unchanged.
    if (id.startsWith("00000000-0000-4000-8000-")) return id
    // Any other 36-character value with a dash at index 8 is taken to be a UUID already.
    if (id.length == 36 && id.getOrNull(8) == '-') return id
    // The prefix is stripped and the rest is read as a number; a non-numeric remainder becomes 0.
    // Example: "mixi-call-255" gives "00000000-0000-4000-8000-0000000000ff".
    val num = id.removePrefix("mixi-call-").toLongOrNull() ?: 0L
    return "00000000-0000-4000-8000-${String.format("%012x", num)}"
  }

  /** Use plugin instance manager when available. */
  fun getNotificationManager(context: Context): CallkitNotificationManager {
    FlutterCallkitIncomingPlugin.getInstance()?.getCallkitNotificationManager()?.let { return it }
    val app = context.applicationContext
    // The fallback player is cached, so every fallback manager shares one player and stopRingtone
    // can reach it.
    val player = soundPlayer ?: CallkitSoundPlayerManager(app).also { soundPlayer = it }
    return CallkitNotificationManager(app, player)
  }

  /**
   * Show incoming call notification and play ringtone for an "order_call" push, or dismiss the call
   * when the push carries an ending call_action.
   */
  fun handlePushData(context: Context, rawData: Map<String, String>) {
    // Blank and "null" values are dropped, so the later call_id-to-id fallbacks also apply to
    // them.
    val data = HashMap<String, String>()
    rawData.forEach { (k, v) ->
      val trimmed = v.trim()
      if (trimmed.isNotEmpty() && trimmed != "null") data[k] = trimmed
    }
    if (data["type"] != "order_call") return
    if (isEndedAction(data["call_action"])) {
      endCall(context, data["call_id"] ?: data["id"])
      return
    }

    val callId = data["call_id"] ?: data["id"]
    // Without any id, no notification is shown.
    if (callId.isNullOrBlank()) return

    val peerName = data["peer_name"].takeIf { !it.isNullOrBlank() } ?: "مندوب التوصيل"
    val orderId = data["order_id"] ?: ""
    // The order number takes priority over the peer name as the handle.
    val handleText = if (orderId.isNotBlank()) "طلب #$orderId" else peerName
    val callUuid = toCallUuid(callId)
    val app = context.applicationContext
    val mixiCallIdNum = CallRejectHelper.parseCallId(callId)
    // This falls back to the raw callId when parseCallId returns null.
    val mixiCallIdStr = mixiCallIdNum?.toString() ?: callId

    val extra = hashMapOf<String, Any?>(
      "call_id" to callId,
      "order_id" to orderId,
      "peer_name" to peerName,
      "type" to "order_call",
      "direction" to "incoming",
      "mixi_call_id" to mixiCallIdStr,
    )
    val androidPrefs = hashMapOf(
      "isCustomNotification" to true,
      "isShowLogo" to true,
      "isShowCallID" to true,
      "isShowFullLockedScreen" to true,
      "isFullScreen" to false,
      "isImportant" to true,
      "ringtonePath" to "system_ringtone_default",
      "backgroundColor" to "#075E54",
      "actionColor" to "#25D366",
      "textColor" to "#ffffff",
      "textAccept" to "قبول",
      "textDecline" to "رفض",
      "incomingCallNotificationChannelName" to "مكالمات Orbita الواردة",
      "missedCallNotificationChannelName" to "مكالمة Orbita فائتة",
    )
    val missedCallPrefs = hashMapOf(
      "showNotification" to false,
      "isShowCallback" to false,
      "subtitle" to "مكالمة فائتة",
    )
    val dataMap = hashMapOf(
      "id" to callUuid,
      "nameCaller" to "مكالمة من مندوب التوصيل",
      "appName" to "مكالمة من مندوب التوصيل",
      "handle" to handleText,
      "type" to 0,
      "duration" to 45_000L,
      "extra" to extra,
      "android" to androidPrefs,
      "missedCallNotification" to missedCallPrefs,
    )
    val notificationData = Data(dataMap)
    notificationData.from = "notification"
    val extras = notificationData.toBundle()
    // These values are written after toBundle, so they replace any same-named bundle entries with
    // the numeric id.
    if (mixiCallIdNum != null) {
      extras.putString("mixi_call_id", mixiCallIdNum.toString())
      extras.putString("call_id", mixiCallIdNum.toString())
    }

    // 1) Register the call, broadcast it and show the incoming call notification.
    try {
      val callData = try {
        Data.fromBundle(extras)
      } catch (_: Exception) {
        // If the bundle cannot be read back, a minimal Data holding only the UUID is registered.
        Data(hashMapOf("id" to toCallUuid(callId ?: data["id"])))
      }
      try {
        addCall(app, callData)
      } catch (_: Exception) {
        // ignore
      }
      app.sendBroadcast(CallkitIncomingBroadcastReceiver.getIntentIncoming(app, extras))
    } catch (_: Exception) {
      // ignore
    }
    // This runs in its own try, so the notification still shows when registration or the broadcast
    // fails.
    try {
      getNotificationManager(app).showIncomingNotification(extras)
    } catch (_: Exception) {
      // ignore
    }

    CallNotifications.cancelCallNotificationsDelayed(app)

    // 2) Mark the call as active; an Activity caller is moved to the background.
    IncomingCallState.active = true
    if (context is Activity) {
      context.moveTaskToBack(true)
    }
  }
}
