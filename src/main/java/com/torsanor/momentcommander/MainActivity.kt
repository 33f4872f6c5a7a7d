/*
 * Hosts the Flutter UI and wires the live photo channel into it: once the engine is configured the
 * handler is registered, and activity results are forwarded to it by hand.
 */
package com.torsanor.momentcommander

import android.content.Intent
import com.torsanor.momentcommander.livephoto.LivePhotoMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var livePhotoHandler: LivePhotoMethodHandler? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        livePhotoHandler = LivePhotoMethodHandler.register(
            activity = this,
            engine = flutterEngine
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The handler is null until configureFlutterEngine has run, and it ignores request codes
        // other than its own.
        livePhotoHandler?.onActivityResult(requestCode, resultCode, data)
    }
}
