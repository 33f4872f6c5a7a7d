/*
 * Drives MainActivity's live-photo channel handler under Robolectric through DartSide, which calls
 * the channel and answers the system picker. A pick is a two-step exchange. The call starts a
 * picker for result, and its Answer only holds a value after answerPicker delivers that result.
 * Saving reads files that cacheFile writes under cache/livephoto, and cleanup is checked against
 * that same folder. JUnit makes a new instance for each test, so each test gets its own DartSide
 * and activity.
 */
package com.torsanor.momentcommander

import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.torsanor.momentcommander.livephoto.LivePhotoChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LivePhotoMethodHandlerTest {
    private val dart = DartSide()
    private val cache = dart.activity.cacheDir

    /**
     * The request code is peeked before answering because answerPicker takes the next started
     * activity off the queue, after which it could no longer be checked.
     */
    private fun pick(vararg uris: Uri): List<Map<*, *>> {
        val answer = dart.call(LivePhotoChannel.METHOD_PICK_LIVE_PHOTO, mapOf("max" to 9))
        assertEquals(49422, shadowOf(dart.activity).peekNextStartedActivityForResult().requestCode)
        dart.answerPicker(uris.toList())
        return (answer.value as List<*>).map { it as Map<*, *> }
    }

    /**
     * Relative names may hold folders, as with "sub/c.jpg", because parent directories are created
     * first.
     */
    private fun cacheFile(name: String, bytes: ByteArray) =
        File(cache, "livephoto/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /**
     * The fixed pairId "pair1" gives the gallery names that the save tests expect: pair1.jpg and
     * pair1.mp4.
     */
    private fun save(imagePath: String, videoPath: String) = dart.call(
        LivePhotoChannel.METHOD_SAVE_TO_GALLERY,
        mapOf("imagePath" to imagePath, "videoPath" to videoPath, "pairId" to "pair1"),
    )

    @Test
    fun pickCopiesThePickedImagesIntoTheCache() {
        assertTrue(dart.activity.applicationInfo.targetSdkVersion <= 34)
        val first = byteArrayOf(1, 2, 3)
        val second = byteArrayOf(4, 5, 6, 7)
        val items = pick(dart.pickerUri("a.jpg", first), dart.pickerUri("b.jpg", second))

        assertEquals(2, items.size)
        // The zip pairs the picked byte arrays with the answer items by position, so the answer
        // must keep the order in which the picker returned the URIs.
        listOf(first, second).zip(items).forEach { (bytes, item) ->
            val file = File(item[LivePhotoChannel.FIELD_IMAGE_PATH] as String)
            assertTrue(file.canonicalPath.startsWith(File(cache, "livephoto").canonicalPath))
            assertArrayEquals(bytes, file.readBytes())
            assertEquals(bytes.size.toLong(), item[LivePhotoChannel.FIELD_IMAGE_SIZE])
            assertEquals(LivePhotoChannel.SOURCE_ANDROID_NORMAL, item[LivePhotoChannel.FIELD_SOURCE])
        }
        // Picking the same name and bytes again must give the same local pair key, while the two
        // different images must get different keys.
        val again = pick(dart.pickerUri("a.jpg", first)).single()
        assertEquals(items[0][LivePhotoChannel.FIELD_LOCAL_PAIR_KEY], again[LivePhotoChannel.FIELD_LOCAL_PAIR_KEY])
        assertFalse(items[0][LivePhotoChannel.FIELD_LOCAL_PAIR_KEY] == items[1][LivePhotoChannel.FIELD_LOCAL_PAIR_KEY])
    }

    @Test
    fun pickAnswersCancelBusyAndUnreadablePicks() {
        // A pick with no URIs is answered as a cancel, and the call resolves to an empty list
        // rather than an error.
        assertEquals(emptyList<Any>(), pick())

        val pending = dart.call(LivePhotoChannel.METHOD_PICK_LIVE_PHOTO)
        // A second pick while the first is still waiting on the picker fails at once with
        // ERR_PICK_CANCELLED, and the first call stays open.
        assertEquals(LivePhotoChannel.ERR_PICK_CANCELLED, dart.call(LivePhotoChannel.METHOD_PICK_LIVE_PHOTO).errorCode)
        // gone.jpg has no stream registered, so it cannot be read and is dropped. The answer holds
        // only ok.jpg, whose one byte gives size 1L.
        dart.answerPicker(listOf(dart.pickerUri("gone.jpg", null), dart.pickerUri("ok.jpg", byteArrayOf(9))))
        assertEquals(1L, ((pending.value as List<*>).single() as Map<*, *>)[LivePhotoChannel.FIELD_IMAGE_SIZE])
    }

    @Test
    fun saveToGalleryPublishesThePairInTheAlbum() {
        val image = cacheFile("i.jpg", byteArrayOf(1, 2))
        val video = cacheFile("v.mp4", byteArrayOf(3, 4, 5))
        val uris = save(image.path, video.path).value as Map<*, *>

        val resolver = dart.activity.contentResolver
        listOf(
            Triple(uris["imageUri"], "pair1.jpg", Environment.DIRECTORY_PICTURES) to image,
            Triple(uris["videoUri"], "pair1.mp4", Environment.DIRECTORY_MOVIES) to video,
        ).forEach { (row, source) ->
            val uri = Uri.parse(row.first as String)
            val columns = arrayOf(
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.IS_PENDING,
            )
            resolver.query(uri, columns, null, null, null)!!.use { cursor ->
                assertTrue(cursor.moveToFirst())
                assertEquals(row.second, cursor.getString(0))
                // trimEnd accepts RELATIVE_PATH with or without a trailing slash, e.g.
                // "Pictures/MomentCommander/" becomes "Pictures/MomentCommander".
                assertEquals("${row.third}/MomentCommander", cursor.getString(1).trimEnd('/'))
                // An IS_PENDING of 0 means the row has been published and not left pending.
                assertEquals(0, cursor.getInt(2))
            }
            assertArrayEquals(source.readBytes(), resolver.openInputStream(uri)!!.use { it.readBytes() })
        }
    }

    @Test
    fun saveToGalleryBelowQWritesThePublicFolders() {
        val image = cacheFile("i.jpg", byteArrayOf(1, 2))
        val video = cacheFile("v.mp4", byteArrayOf(3, 4, 5))
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 28 so the handler takes its pre-Q path. The finally block restores
        // it even if save throws, so later code in the run sees the real value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        val paths = try {
            save(image.path, video.path).value as Map<*, *>
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }

        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        // Below Q the answer holds absolute file paths under the same imageUri and videoUri keys.
        assertEquals(File(pictures, "MomentCommander/pair1.jpg").absolutePath, paths["imageUri"])
        assertEquals(File(movies, "MomentCommander/pair1.mp4").absolutePath, paths["videoUri"])
        assertArrayEquals(image.readBytes(), File(paths["imageUri"] as String).readBytes())
        assertArrayEquals(video.readBytes(), File(paths["videoUri"] as String).readBytes())
        // Exactly the two written paths must have been handed to the media scanner.
        assertEquals(paths.values.toSet(), ShadowMediaScannerConnection.getSavedPaths())
    }

    @Test
    fun saveToGalleryRefusesMissingSources() {
        val image = cacheFile("i.jpg", byteArrayOf(1))
        // An empty video path and a path to a file that doesn't exist both fail with
        // ERR_SAVE_FAILED.
        assertEquals(LivePhotoChannel.ERR_SAVE_FAILED, save(image.path, "").errorCode)
        assertEquals(LivePhotoChannel.ERR_SAVE_FAILED, save(image.path, File(cache, "none.mp4").path).errorCode)
    }

    @Test
    fun cleanupDeletesOnlyFilesUnderTheCache() {
        val listed = cacheFile("a.jpg", byteArrayOf(1))
        val outside = File(dart.activity.filesDir, "keep.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(2)) }
        // Of the listed paths, only the one under the cache is deleted, so the file under filesDir
        // survives and the count is 1.
        val listedAnswer = dart.call(LivePhotoChannel.METHOD_CLEANUP_TEMP_FILES, mapOf("paths" to listOf(listed.path, outside.path)))
        assertEquals(mapOf("deleted" to 1), listedAnswer.value)
        assertFalse(listed.exists())
        assertTrue(outside.exists())

        val tmp = listOf(cacheFile("b.jpg", byteArrayOf(3)), cacheFile("sub/c.jpg", byteArrayOf(4)))
        // Without a paths argument the whole livephoto cache folder is cleared, nested files
        // included. a.jpg was already deleted, so the count is 2.
        assertEquals(mapOf("deleted" to 2), dart.call(LivePhotoChannel.METHOD_CLEANUP_TEMP_FILES).value)
        assertTrue(tmp.none { it.exists() })
    }

    @Test
    fun contractMethodsAnswerAsAgreedWithTheDartSide() {
        // Motion-photo extraction answers success with null, which is distinct from an error or
        // notImplemented.
        val motion = dart.call(LivePhotoChannel.METHOD_TRY_EXTRACT_MOTION_PHOTO)
        assertNull(motion.value)
        assertNull(motion.errorCode)
        assertFalse(motion.notImplemented)
        listOf(LivePhotoChannel.METHOD_EXTRACT_PAIR, LivePhotoChannel.METHOD_PLAY_LIVE_PHOTO, "unknown").forEach {
            // The method name is the assertion message, so a failure shows which name was
            // answered.
            assertTrue(it, dart.call(it).notImplemented)
        }
    }
}
