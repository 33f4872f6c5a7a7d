// Stand-in for Flutter's Android embedding, which no registry here serves: only what this app calls.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    /** Plays the Dart side: delivers the call to the handler set on this name on the same messenger. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        val handler = messenger.handlers[name] ?: return callback.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), callback)
    }
}
