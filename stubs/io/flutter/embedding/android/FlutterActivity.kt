// Stand-in for Flutter's Android embedding, which no registry here serves: only what this app calls.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/** Makes an engine on create and hands it to [configureFlutterEngine], as the host does. */
open class FlutterActivity : Activity() {
    /** The engine made on create; the Dart side's stand-in reaches the channels through it. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
