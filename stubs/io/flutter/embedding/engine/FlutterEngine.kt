// Stand-in for Flutter's Android embedding, which no registry here serves: only what this app calls.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
