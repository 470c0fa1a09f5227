/*
 * Routes Flutter method-channel calls to Android platform actions, with the constructor's pipe
 * choosing which command set this instance answers: 0 for proximity screen-off, 1 for lock-screen
 * display and incoming-call handling, and any other value for opening the app's settings. State is
 * kept outside the handler. The proximity wake lock lives on the activity, so repeated setActive
 * calls reuse one lock. IncomingCallState.launchedForIncomingCall is a shared flag that
 * hideForIncomingCall sets, wasLaunchedForIncomingCall reads and clearIncomingHide resets. Each
 * known method ends by replying through result.
 */
package app.callnotify

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.view.WindowManager
import com.mixiltd.user.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import v4.IncomingCallState

/**
 * Because pipe is fixed at construction, each instance answers only one command set, and a method
 * name sent to an instance with a different pipe gets notImplemented.
 */
class CallMethodHandler(
    val activity: MainActivity,
    val pipe: Int,
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (pipe) {
            // ---- proximity screen-off ----
            0 -> {
                when (call.method) {
                    "isSupported" -> {
                        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                        result.success(
                            pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK),
                        )
                    }

                    "setActive" -> {
                        // A missing or non-Boolean argument counts as false, so setActive with no
                        // argument releases a held lock.
                        val active = (call.arguments as? Boolean) ?: false
                        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                        // The lock is created once and reused, and only on devices that support
                        // the proximity level; on other devices wl stays null and the call still
                        // replies success without doing anything.
                        if (activity.proximityWakeLock == null &&
                            pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
                        ) {
                            activity.proximityWakeLock =
                                pm.newWakeLock(
                                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                                    "callapp:proximity",
                                )
                        }
                        val wl = activity.proximityWakeLock
                        if (wl != null) {
                            // Checking isHeld keeps acquire and release paired: a repeated
                            // setActive(true) does not add a second hold, and setActive(false)
                            // never releases an unheld lock, which WakeLock rejects with an
                            // exception.
                            if (active && !wl.isHeld) {
                                wl.acquire()
                            } else if (!active && wl.isHeld) {
                                wl.release()
                            }
                        }
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }

            // ---- call reject + show-on-lock ----
            1 -> {
                when (call.method) {
                    "setShowOnLockScreen" -> {
                        val enable = (call.arguments as? Boolean) ?: false
                        // setShowWhenLocked and setTurnScreenOn exist only from API 27. The window
                        // flags below are applied on every version, so older devices get the same
                        // behaviour through them alone.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            activity.setShowWhenLocked(enable)
                            activity.setTurnScreenOn(enable)
                        }
                        if (enable) {
                            activity.window.addFlags(
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            )
                        } else {
                            activity.window.clearFlags(
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            )
                        }
                        // Dismissal is only requested when enabling, and the null callback means
                        // its outcome is not reported back.
                        if (enable) {
                            activity.getSystemService(KeyguardManager::class.java)
                                ?.requestDismissKeyguard(activity, null)
                        }
                        result.success(null)
                    }

                    "rejectOnServer" -> {
                        // A non-map argument or a missing key passes null values into
                        // CallRejectHelper, and the reply is success without carrying any outcome
                        // from rejectCall.
                        val args = call.arguments as? Map<*, *>
                        val callId = CallRejectHelper.parseCallId(args?.get("call_id")?.toString())
                        val token = args?.get("token")?.toString()
                        CallRejectHelper.rejectCall(activity, callId, token)
                        result.success(null)
                    }

                    "hideForIncomingCall" -> {
                        // The flag is set before the task moves to the back. Later
                        // wasLaunchedForIncomingCall calls then report true until
                        // clearIncomingHide resets it.
                        IncomingCallState.launchedForIncomingCall = true
                        activity.moveTaskToBack(true)
                        result.success(null)
                    }

                    // Store the trimmed auth token in shared preferences.
                    "syncAuthToken" -> {
                        // A null or non-String argument stores an empty string instead of removing
                        // the key. apply writes asynchronously, so the reply can arrive before the
                        // value is on disk.
                        val token = (call.arguments as? String)?.trim().orEmpty()
                        activity.getSharedPreferences("mixi_call", Context.MODE_PRIVATE)
                            .edit().putString("token", token).apply()
                        result.success(null)
                    }

                    "wasLaunchedForIncomingCall" -> {
                        result.success(IncomingCallState.launchedForIncomingCall)
                    }

                    "clearIncomingHide" -> {
                        IncomingCallState.launchedForIncomingCall = false
                        result.success(null)
                    }

                    "cancelAppAlerts" -> {
                        // This replies at once. The repeated cancellations it schedules keep
                        // running on the main looper afterwards.
                        CallNotifications.cancelCallNotificationsDelayed(activity)
                        result.success(null)
                    }

                    // Stop the incoming-call ringtone from both sound players.
                    "stopRingtone" -> {
                        CallNotifier.stopRingtone()
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }

            // ---- app permission settings ----
            else -> {
                // Settings screens are tried from most to least specific: the app's details page,
                // then its notification settings, then the general settings. Each later screen is
                // tried only if the previous startActivity threw.
                if (call.method == "openAppPermissions") {
                    val permissionType = call.argument<String>("permissionType")
                    val intent =
                        Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // The package URI restricts the details screen to this app.
                    intent.data = Uri.fromParts("package", activity.packageName, null)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    try {
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        val fallbackIntent =
                            Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        fallbackIntent.putExtra(
                            android.provider.Settings.EXTRA_APP_PACKAGE,
                            activity.packageName,
                        )
                        // This intent goes to the notification settings screen for this package,
                        // named through EXTRA_APP_PACKAGE.
                        fallbackIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        try {
                            activity.startActivity(fallbackIntent)
                        } catch (e2: Exception) {
                            val lastResortIntent =
                                Intent(android.provider.Settings.ACTION_SETTINGS)
                            lastResortIntent.flags =
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
                            try {
                                activity.startActivity(lastResortIntent)
                            } catch (e3: Exception) {
                                e3.printStackTrace()
                            }
                        }
                    }
                    // Success is sent even when all three launches failed, because the last
                    // failure is only printed and never reported through result.
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
        }
    }
}
