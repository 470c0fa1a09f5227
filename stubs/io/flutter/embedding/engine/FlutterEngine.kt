// Stand-in for the Flutter engine (not served on any registry here): it holds the messenger that
// plays Dart's side, and registers the plugins the app uses, as Flutter's plugin registrant does.
package io.flutter.embedding.engine

import android.content.Context
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    /**
     * Attaches only the callkit plugin, while Flutter's engine registers every generated plugin.
     */
    init {
        FlutterCallkitIncomingPlugin.onAttachedToEngine(context.applicationContext)
    }

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
