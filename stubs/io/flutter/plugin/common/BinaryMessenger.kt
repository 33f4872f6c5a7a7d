// Stand-in for Flutter's Android embedding, which no registry here serves: only what this app calls.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** The method handlers set on this messenger, by channel name. */
    val handlers: MutableMap<String, MethodChannel.MethodCallHandler>
}
