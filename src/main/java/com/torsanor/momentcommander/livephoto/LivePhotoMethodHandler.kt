/*
 * Serves the live photo method channel on Android: onMethodCall reads the arguments, rejects bad
 * input and sends each command to its own private method. Picking takes two steps: pickLivePhoto
 * keeps the Result in pendingResult and opens a system chooser, and onActivityResult later copies
 * each chosen file into cache/livephoto and replies with one map per file. Saving copies an image
 * and a video into album folders under Pictures and Movies, through MediaStore on Android 10 and
 * later and as plain files plus a media scan below that. Cleanup deletes those cached copies.
 */
package com.torsanor.momentcommander.livephoto

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * MethodChannel handler for the Android Live Photo side.
 *
 * `saveToGallery` writes the image to the Pictures collection and the video
 * to the Movies collection with a shared base name.
 */
class LivePhotoMethodHandler(
    private val activity: Activity,
) : MethodCallHandler, ActivityResultListener {

    /**
     * Result waiting for the chooser reply; non-null means a pick is open, and it is cleared
     * before replying so a new pick can start.
     */
    private var pendingResult: MethodChannel.Result? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            LivePhotoChannel.METHOD_PICK_LIVE_PHOTO -> {
                // A missing max falls back to 9 and values below 1 become 1; max only decides
                // whether multiple selection is allowed, e.g. 1 gives a single pick and 9 a
                // multiple one.
                val max = (call.argument<Int>("max") ?: 9).coerceAtLeast(1)
                val allowVideos = call.argument<Boolean>("allowVideos") ?: true
                pickLivePhoto(max, allowVideos, result)
            }
            LivePhotoChannel.METHOD_EXTRACT_PAIR -> result.notImplemented()
            LivePhotoChannel.METHOD_SAVE_TO_GALLERY -> {
                val imagePath = call.argument<String>("imagePath")
                val videoPath = call.argument<String>("videoPath")
                val pairId = call.argument<String>("pairId")
                // Both paths must be present and non-empty; pairId may be null and is then
                // replaced by a timestamp name in saveToGallery.
                if (imagePath.isNullOrEmpty() || videoPath.isNullOrEmpty()) {
                    result.error(LivePhotoChannel.ERR_SAVE_FAILED, "imagePath/videoPath required", null)
                    return
                }
                saveToGallery(imagePath, videoPath, pairId, result)
            }
            LivePhotoChannel.METHOD_PLAY_LIVE_PHOTO -> result.notImplemented()
            LivePhotoChannel.METHOD_CLEANUP_TEMP_FILES -> {
                // A missing list becomes empty, which cleanupTempFiles treats as clearing the
                // whole livephoto cache folder.
                val paths = call.argument<List<String>>("paths") ?: emptyList()
                cleanupTempFiles(paths, result)
            }
            LivePhotoChannel.METHOD_TRY_EXTRACT_MOTION_PHOTO -> {
                // No-op on Android.
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    // ---------- Pick (ACTION_GET_CONTENT) ----------

    private fun pickLivePhoto(max: Int, allowVideos: Boolean, result: MethodChannel.Result) {
        // There is only one pendingResult slot to link the chooser reply back to its caller, so a
        // second call fails at once with PICK_CANCELLED.
        if (pendingResult != null) {
            result.error(LivePhotoChannel.ERR_PICK_CANCELLED, "Another pick is in progress", null)
            return
        }
        pendingResult = result

        // The chooser offers only JPEG content that can be opened as a stream and is stored on the
        // device.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/jpeg"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, max > 1)
            putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        }
        try {
            activity.startActivityForResult(
                Intent.createChooser(intent, "Select Live Photo"),
                REQUEST_CODE_PICK,
            )
        } catch (e: Throwable) {
            // The slot is cleared before reporting, so a failed launch does not block later picks.
            pendingResult = null
            result.error(
                LivePhotoChannel.ERR_PICK_CANCELLED,
                "startActivityForResult failed: ${e.message}",
                null,
            )
        }
    }

    /**
     * Returning false means the request is not this handler's; for the pick code it returns true
     * even when no Result is waiting.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE_PICK) return false
        val result = pendingResult ?: return true
        pendingResult = null

        // A cancelled pick or a reply without data is reported as an empty list, not as an error.
        if (resultCode != Activity.RESULT_OK || data == null) {
            result.success(emptyList<Map<String, Any?>>())
            return true
        }

        val uris = collectUris(data)
        if (uris.isEmpty()) {
            result.success(emptyList<Map<String, Any?>>())
            return true
        }

        val items = mutableListOf<Map<String, Any?>>()
        // Each URI is imported on its own; a failure is logged and that item is left out, so the
        // list can be shorter than the selection.
        for (uri in uris) {
            try {
                importUriToCache(uri)?.let { items.add(it) }
            } catch (e: Throwable) {
                Log.w(TAG, "import uri failed: $uri", e)
            }
        }
        result.success(items)
        return true
    }

    private fun collectUris(data: Intent): List<Uri> {
        val out = mutableListOf<Uri>()
        // A multiple selection delivers its items in clipData and a single one in data; data.data
        // is only read when clipData is absent.
        if (data.clipData != null) {
            val cd = data.clipData!!
            for (i in 0 until cd.itemCount) {
                cd.getItemAt(i)?.uri?.let(out::add)
            }
        } else {
            data.data?.let(out::add)
        }
        return out
    }

    /**
     * Copies the content behind uri into cache/livephoto and describes it with the channel's field
     * keys, or returns null if no stream opens. The file name is nanoTime plus the cleaned display
     * name, so picking the same file twice gives two copies.
     */
    private fun importUriToCache(uri: Uri): Map<String, Any?>? {
        val resolver = activity.contentResolver
        val displayName = queryDisplayName(uri)
            ?: "img_${System.currentTimeMillis()}.jpg"
        // Each character other than a letter, digit, dot, underscore or dash becomes an
        // underscore, e.g. "My Photo (1).jpg" becomes "My_Photo__1_.jpg".
        val safeName = displayName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val dir = File(activity.cacheDir, "livephoto").apply { if (!exists()) mkdirs() }
        val dst = File(dir, "${System.nanoTime()}_$safeName")
        // When openInputStream returns null, the elvis returns null and the item is skipped.
        resolver.openInputStream(uri)?.use { input ->
            dst.outputStream().use { output -> input.copyTo(output) }
        } ?: return null

        val mime = resolver.getType(uri) ?: "image/jpeg"
        // The key comes from the source URI and the copied byte count, not from the cache path, so
        // the same URI and size give the same key on every pick.
        val key = stableKey(uri.toString(), dst.length())
        // Width, height and duration are never set, and source is always androidNormal.
        return mapOf(
            LivePhotoChannel.FIELD_LOCAL_PAIR_KEY to key,
            LivePhotoChannel.FIELD_IMAGE_PATH to dst.absolutePath,
            LivePhotoChannel.FIELD_VIDEO_PATH to null,
            LivePhotoChannel.FIELD_IMAGE_SIZE to dst.length(),
            LivePhotoChannel.FIELD_IMAGE_MIME to mime,
            LivePhotoChannel.FIELD_SOURCE to LivePhotoChannel.SOURCE_ANDROID_NORMAL,
            LivePhotoChannel.FIELD_DEVICE_MODEL to "${Build.MANUFACTURER} ${Build.MODEL}",
        )
    }

    /**
     * Reads the display name from the first row; an empty cursor or any exception yields null, and
     * the caller then uses a timestamp name.
     */
    private fun queryDisplayName(uri: Uri): String? {
        return try {
            activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
        } catch (_: Throwable) {
            null
        }
    }

    // 64-bit FNV-1a hash of "uri|length", as 16 hex digits.
    private fun stableKey(uriStr: String, len: Long): String {
        var h = -0x340d631b7bdddcdbL
        val bytes = "$uriStr|$len".toByteArray()
        for (b in bytes) {
            // Masking with 0xff reads the signed byte as 0..255 before the XOR, e.g. -1 becomes
            // 255.
            h = h xor (0xff and b.toInt()).toLong()
            // The product wraps on 64-bit overflow, and the hash relies on that.
            h *= 0x100000001b3L
        }
        // toHexString reads h as unsigned and drops leading zeros, so padding keeps every key at
        // 16 digits.
        return java.lang.Long.toHexString(h).padStart(16, '0')
    }

    // ---------- Save to gallery (MediaStore) ----------

    private fun saveToGallery(
        imagePath: String,
        videoPath: String,
        pairId: String?,
        result: MethodChannel.Result,
    ) {
        try {
            val img = File(imagePath)
            val vid = File(videoPath)
            // Both sources are checked before anything is written, so a missing file writes
            // nothing to the gallery.
            if (!img.exists() || !vid.exists()) {
                result.error(
                    LivePhotoChannel.ERR_SAVE_FAILED,
                    "source files missing: img=${img.exists()} vid=${vid.exists()}",
                    null,
                )
                return
            }

            // Image and video share one base name, e.g. pairId "abc" gives abc.jpg and abc.mp4;
            // without a pairId it is mc_ followed by epoch milliseconds.
            val baseName = pairId ?: "mc_${System.currentTimeMillis()}"
            val imageUri: String
            val videoUri: String

            // API 29 (Android 10) and later go through MediaStore; older versions write into the
            // public directories.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imageUri = saveViaMediaStoreImage(img, "$baseName.jpg")
                videoUri = saveViaMediaStoreVideo(vid, "$baseName.mp4")
            } else {
                imageUri = saveToPublicDir(img, Environment.DIRECTORY_PICTURES, "$baseName.jpg")
                videoUri = saveToPublicDir(vid, Environment.DIRECTORY_MOVIES, "$baseName.mp4")
            }

            result.success(mapOf(
                "imageUri" to imageUri,
                "videoUri" to videoUri,
            ))
        } catch (e: Throwable) {
            // Any exception from the helpers below, including a null insert or stream, ends up
            // here as SAVE_FAILED with its message.
            Log.e(TAG, "saveToGallery failed", e)
            result.error(LivePhotoChannel.ERR_SAVE_FAILED, e.message ?: "unknown", null)
        }
    }

    /**
     * Inserts an image row under Pictures/MomentCommander, streams the file into it and returns
     * the new content URI as a string.
     */
    private fun saveViaMediaStoreImage(src: File, displayName: String): String {
        val resolver = activity.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ALBUM_NAME)
                // IS_PENDING 1 hides the row from other apps while the bytes are written; it is
                // reset to 0 after the copy.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        // A null insert becomes an exception, which saveToGallery reports.
        val uri = resolver.insert(collection, values)
            ?: throw IllegalStateException("MediaStore.insert returned null for image")
        copyFileToUri(src, uri)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        return uri.toString()
    }

    /**
     * Same steps as the image helper, using the video collection, Movies/MomentCommander and
     * video/mp4.
     */
    private fun saveViaMediaStoreVideo(src: File, displayName: String): String {
        val resolver = activity.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + ALBUM_NAME)
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
        }
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
        val uri = resolver.insert(collection, values)
            ?: throw IllegalStateException("MediaStore.insert returned null for video")
        copyFileToUri(src, uri)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        return uri.toString()
    }

    private fun copyFileToUri(src: File, uri: Uri) {
        // openOutputStream can return null, which is turned into an exception here.
        val out = activity.contentResolver.openOutputStream(uri) ?: throw IllegalStateException(
            "openOutputStream returned null for $uri",
        )
        FileInputStream(src).use { input ->
            out.use { o -> input.copyTo(o) }
        }
    }

    /**
     * Copies into the album folder of a public directory, replacing any file with the same name,
     * and returns a file path rather than a content URI.
     */
    private fun saveToPublicDir(src: File, type: String, displayName: String): String {
        val dir = File(Environment.getExternalStoragePublicDirectory(type), ALBUM_NAME)
        if (!dir.exists()) dir.mkdirs()
        val dst = File(dir, displayName)
        FileInputStream(src).use { input ->
            FileOutputStream(dst).use { output -> input.copyTo(output) }
        }
        // The media scanner adds the written file to the media store, so the gallery shows it.
        MediaScannerConnection.scanFile(activity, arrayOf(dst.absolutePath), null, null)
        return dst.absolutePath
    }

    /**
     * Always answers with success and a count of deleted files; failures are only logged, and an
     * outer failure answers with a count of 0.
     */
    private fun cleanupTempFiles(paths: List<String>, result: MethodChannel.Result) {
        try {
            val root = activity.cacheDir.canonicalPath
            var deleted = 0
            // An empty list clears every file under cache/livephoto; only files are deleted, so
            // the folders remain.
            if (paths.isEmpty()) {
                val dir = File(activity.cacheDir, "livephoto")
                if (dir.exists()) {
                    dir.walkBottomUp().forEach { file ->
                        if (file.isFile && file.delete()) deleted++
                    }
                }
            } else {
                paths.forEach { p ->
                    try {
                        val file = File(p)
                        // The canonical path resolves ".." and symbolic links before the prefix
                        // check, so a path like cache/../x is rejected.
                        val canonical = file.canonicalPath
                        // Only files under the app cache directory may be deleted.
                        if (canonical.startsWith(root) && file.exists() && file.isFile) {
                            if (file.delete()) deleted++
                        }
                    } catch (e: Throwable) {
                        // A failing path is logged and skipped, so the rest of the list is still
                        // processed.
                        Log.w(TAG, "cleanup skip: $p", e)
                    }
                }
            }
            result.success(mapOf("deleted" to deleted))
        } catch (e: Throwable) {
            Log.w(TAG, "cleanupTempFiles failed", e)
            result.success(mapOf("deleted" to 0))
        }
    }

    companion object {
        private const val TAG = "LivePhotoChannel"
        /**
         * onActivityResult matches this code to recognise the chooser's reply.
         */
        private const val REQUEST_CODE_PICK = 49422
        /**
         * Folder name used under both Pictures and Movies for saved pairs.
         */
        private const val ALBUM_NAME = "MomentCommander"

        /**
         * Creates the handler and binds it to the channel on the engine's messenger. If
         * registerActivityResult is given, the handler is passed to it; otherwise the caller must
         * forward activity results itself, as MainActivity does.
         */
        @JvmStatic
        fun register(
            activity: Activity,
            engine: FlutterEngine,
            registerActivityResult: ((ActivityResultListener) -> Unit)? = null,
        ): LivePhotoMethodHandler {
            val handler = LivePhotoMethodHandler(activity)
            MethodChannel(engine.dartExecutor.binaryMessenger, LivePhotoChannel.NAME)
                .setMethodCallHandler(handler)
            registerActivityResult?.invoke(handler)
            return handler
        }
    }
}
