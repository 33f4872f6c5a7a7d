/*
 * Declares the string contract shared with Dart: the channel name, the command names, the keys of
 * the maps returned by the handler, the source tags and the error codes.
 */
package com.torsanor.momentcommander.livephoto

/**
 * MethodChannel contract for the Android side.
 *
 * Method names and field keys must match the Dart side character-for-character.
 */
object LivePhotoChannel {
    /**
     * Must equal the channel name the Dart side opens, or no call reaches the handler.
     */
    const val NAME = "momentcommander/livephoto"

    // Commands.
    const val METHOD_PICK_LIVE_PHOTO = "pickLivePhoto"
    const val METHOD_EXTRACT_PAIR = "extractPair"
    const val METHOD_SAVE_TO_GALLERY = "saveToGallery"
    const val METHOD_PLAY_LIVE_PHOTO = "playLivePhoto"
    const val METHOD_CLEANUP_TEMP_FILES = "cleanupTempFiles"
    /**
     * The handler answers this command with null and does no work.
     */
    const val METHOD_TRY_EXTRACT_MOTION_PHOTO = "tryExtractMotionPhoto"

    // Result fields.
    const val FIELD_LOCAL_PAIR_KEY = "localPairKey"
    const val FIELD_IMAGE_PATH = "imagePath"
    /**
     * Picked items always carry null here, because only the still image is copied.
     */
    const val FIELD_VIDEO_PATH = "videoPath"
    const val FIELD_IMAGE_MIME = "imageMime"
    const val FIELD_VIDEO_MIME = "videoMime"
    const val FIELD_IMAGE_SIZE = "imageSize"       // bytes
    const val FIELD_VIDEO_SIZE = "videoSize"       // bytes
    const val FIELD_WIDTH = "width"
    const val FIELD_HEIGHT = "height"
    const val FIELD_VIDEO_DURATION_MS = "videoDurationMs"
    /**
     * Filled as manufacturer and model joined by a space, from Build.
     */
    const val FIELD_DEVICE_MODEL = "deviceModel"
    const val FIELD_SOURCE = "source"

    // Source tags.
    const val SOURCE_ANDROID_MOTION_PHOTO = "androidMotionPhoto"
    const val SOURCE_ANDROID_NORMAL = "androidNormal"
    const val SOURCE_UNKNOWN = "unknown"

    // Error codes.
    const val ERR_PERMISSION_DENIED = "PERMISSION_DENIED"
    /**
     * The handler also sends this when another pick is still pending or the chooser cannot be
     * launched.
     */
    const val ERR_PICK_CANCELLED = "PICK_CANCELLED"
    const val ERR_EXTRACT_FAILED = "EXTRACT_FAILED"
    const val ERR_SAVE_FAILED = "SAVE_FAILED"
    const val ERR_PLAY_FAILED = "PLAY_FAILED"
    const val ERR_ASSET_NOT_FOUND = "ASSET_NOT_FOUND"
}
