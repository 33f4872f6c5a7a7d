// Stand-in for Flutter's Android embedding, which no registry here serves: only what this app calls.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** Carries messages between the Android side and the Dart side, here in the same process. */
class DartExecutor : BinaryMessenger {
    override val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    val binaryMessenger: BinaryMessenger
        get() = this
}
