// Stand-in for the Flutter engine's FlutterActivity (not served on any registry here): an Activity
// that creates a FlutterEngine and hands it to configureFlutterEngine from onCreate.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    /**
     * No Dart code ever runs here, unlike Flutter's FlutterActivity, which starts the Dart
     * entrypoint.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
