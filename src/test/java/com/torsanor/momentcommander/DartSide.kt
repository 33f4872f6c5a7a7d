package com.torsanor.momentcommander

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.torsanor.momentcommander.livephoto.LivePhotoChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

/**
 * Plays the app's Dart side: launches MainActivity as the host does, calls it through the channel
 * and answers the system picker that it opens. Runs under Robolectric.
 */
class DartSide {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val channel = MethodChannel(activity.flutterEngine!!.dartExecutor.binaryMessenger, LivePhotoChannel.NAME)

    /** What one call answered. */
    class Answer : MethodChannel.Result {
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
        }

        override fun notImplemented() {
            notImplemented = true
        }

        override fun toString() = when {
            notImplemented -> "notImplemented"
            errorCode != null -> "error $errorCode: $errorMessage"
            else -> value.toString()
        }
    }

    fun call(method: String, arguments: Map<String, Any?> = emptyMap()) =
        Answer().also { channel.invokeMethod(method, arguments, it) }

    /** A document picker URI that serves [bytes], as the picker's provider would; null serves no stream. */
    fun pickerUri(name: String, bytes: ByteArray?): Uri {
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/${Uri.encode(name)}")
        if (bytes != null) {
            shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        }
        return uri
    }

    /** Answers the picker that the last pick opened: one URI as data, several as clip data, none as a cancel. */
    fun answerPicker(uris: List<Uri>) {
        val data = when (uris.size) {
            0 -> null
            1 -> Intent().setData(uris[0])
            else -> Intent().apply {
                clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
        }
        val resultCode = if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
    }
}
