/*
 * Top-level helpers that pick runtime permissions for an SDK level, choose a media URI from
 * incoming intent parts, and merge a refresh.
 */
@file:JvmName("MainActivityKt")

package com.dalvatro.pondwave

import android.Manifest
import android.content.Intent
import android.net.Uri

import com.dalvatro.pondwave.model.RemoteSighting

fun requiredRuntimePermissions(sdkInt: Int): List<String> =
    buildList {
        add(Manifest.permission.RECORD_AUDIO)
        add(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Notifications need a runtime grant only from API 33.
        if (sdkInt >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
    }

fun resolveIncomingMediaUri(
    action: String?,
    streamUri: Uri?,
    clipUri: Uri?,
    dataUri: Uri?,
): Uri? = when (action) {
    // SEND tries stream, clip, then data; VIEW tries data, then clip; other actions give null.
    Intent.ACTION_SEND -> streamUri ?: clipUri ?: dataUri
    Intent.ACTION_VIEW -> dataUri ?: clipUri
    else -> null
}

// A failed refresh (null) keeps the cached list.
fun mergePublicLogsRefresh(
    fetched: List<RemoteSighting>?,
    cached: List<RemoteSighting>,
): List<RemoteSighting> = fetched ?: cached
