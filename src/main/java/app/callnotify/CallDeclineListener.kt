/*
 * Listens for CallKit events and, on a decline only, passes the call data to CallRejectHelper with
 * the app context.
 */
package app.callnotify

import android.os.Bundle
import com.hiennv.flutter_callkit_incoming.CallkitEventCallback
import com.hiennv.flutter_callkit_incoming.CallkitEventCallback.CallEvent
import com.mixiltd.user.MixiInitProvider

/** Decline → gửi reject-call lên backend. */
class CallDeclineListener : CallkitEventCallback {
    override fun onCallEvent(event: CallEvent, callData: Bundle) {
        if (event != CallEvent.DECLINE) return
        // If appContext is null, the decline is dropped and no reject request is sent.
        MixiInitProvider.appContext?.let { ctx ->
            CallRejectHelper.handleDecline(ctx, callData)
        }
    }
}
