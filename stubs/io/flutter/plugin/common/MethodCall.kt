// Stand-in for Flutter's Android embedding, which no registry here serves: only what this app calls.
package io.flutter.plugin.common

class MethodCall(val method: String, private val arguments: Any?) {
    /** The value under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
