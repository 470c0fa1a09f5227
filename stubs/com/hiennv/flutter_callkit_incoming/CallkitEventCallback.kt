// Stand-in for the flutter_callkit_incoming plugin (not served on any registry here).
package com.hiennv.flutter_callkit_incoming

import android.os.Bundle

fun interface CallkitEventCallback {
    fun onCallEvent(event: CallEvent, callData: Bundle)

    enum class CallEvent { ACCEPT, DECLINE, ENDED }
}
