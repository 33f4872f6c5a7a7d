// Stand-in for Flutter's Android embedding, which no registry here serves: only what this app calls.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
