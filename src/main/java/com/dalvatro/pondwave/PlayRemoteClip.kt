/*
 * Turns a clip URL into a local file, reusing a cached copy or downloading a new one, then plays
 * it on the main thread or reports it unavailable.
 */
package com.dalvatro.pondwave

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.playRemoteClip(clipUrl: String) {
    // The same URL always maps to the same cache filename.
    val filename = "remote_${clipUrl.hashCode()}.m4a"
    val localFile = try {
        val cached = File(cacheDir, filename)
        // Download again when the cached clip is missing or too small to be valid.
        if (!cached.exists() || cached.length() <= 512) {
            apiClient.downloadClipToFile(clipUrl, cached)
        } else cached
    } catch (_: Throwable) {
        null
    }
    withContext(Dispatchers.Main) {
        if (localFile != null) {
            playFile(localFile)
        } else {
            uiState.value = uiState.value.copy(statusText = "Clip unavailable offline.")
        }
    }
}
