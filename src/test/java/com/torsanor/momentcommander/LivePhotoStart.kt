package com.torsanor.momentcommander

import android.net.Uri
import com.torsanor.momentcommander.livephoto.LivePhotoChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start command (see README), kept out of the test run: picks the JPEGs named by -Dimages
 * (comma-separated), saves the first with the video named by -Dvideo to the gallery, then cleans up.
 */
@RunWith(RobolectricTestRunner::class)
class LivePhotoStart {
    @Test
    fun start() {
        val dart = DartSide()
        val images = System.getProperty("images").orEmpty().split(',').filter { it.isNotBlank() }.map(::File)

        val picked = dart.call(LivePhotoChannel.METHOD_PICK_LIVE_PHOTO, mapOf("max" to 9))
        dart.answerPicker(images.map { dart.pickerUri(it.name, it.readBytes()) })
        println("${LivePhotoChannel.METHOD_PICK_LIVE_PHOTO} -> $picked")

        val firstImage = (picked.value as? List<*>)?.firstOrNull() as? Map<*, *>
        val saved = dart.call(LivePhotoChannel.METHOD_SAVE_TO_GALLERY, mapOf(
            "imagePath" to firstImage?.get(LivePhotoChannel.FIELD_IMAGE_PATH),
            "videoPath" to System.getProperty("video")?.let { File(it).absolutePath },
            "pairId" to "moment_${System.currentTimeMillis()}",
        ))
        println("${LivePhotoChannel.METHOD_SAVE_TO_GALLERY} -> $saved")
        (saved.value as? Map<*, *>)?.values?.forEach { uri ->
            val bytes = dart.activity.contentResolver.openInputStream(Uri.parse(uri as String))!!.use { it.readBytes().size }
            println("  gallery holds $bytes bytes at $uri")
        }

        println("${LivePhotoChannel.METHOD_CLEANUP_TEMP_FILES} -> ${dart.call(LivePhotoChannel.METHOD_CLEANUP_TEMP_FILES, mapOf("paths" to emptyList<String>()))}")
    }
}
