/*
 * Stores the server's publish id and visibility on the matching log, clears its pending
 * visibility, then saves and shows the list.
 */
package com.dalvatro.pondwave

import com.dalvatro.pondwave.model.LocalFrogLog

internal fun MainActivity.uploadLogSucceeded(entry: LocalFrogLog, pubId: String, visibility: String) {
    val updated = uiState.value.localLogs.map { log ->
        if (log.id == entry.id) log.copy(publishedId = pubId, publishedVisibility = visibility, pendingSyncVisibility = null) else log
    }
    logStore.saveAll(updated)
    // Only "squad" gets the Swamp Squad text; any other visibility reports the public map.
    val successMsg = if (visibility == "squad") "Shared ${entry.commonName} to Swamp Squad!"
                     else "Uploaded ${entry.commonName} to Public Map!"
    uiState.value = uiState.value.copy(
        statusText = successMsg, localLogs = updated,
    )
}
