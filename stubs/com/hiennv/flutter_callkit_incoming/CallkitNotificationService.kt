// Stand-in for the flutter_callkit_incoming plugin (not served on any registry here).
package com.hiennv.flutter_callkit_incoming

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class CallkitNotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun stopService(context: Context) {
            context.stopService(Intent(context, CallkitNotificationService::class.java))
        }
    }
}
