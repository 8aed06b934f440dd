/*
 * Keeps an upload for later after an HTTP error: the requested visibility is stored as the log's
 * pending visibility, saved, and reported with the status code.
 */
package com.dalvatro.pondwave

import com.dalvatro.pondwave.data.ApiHttpException
import com.dalvatro.pondwave.model.LocalFrogLog

internal fun MainActivity.uploadLogQueued(entry: LocalFrogLog, e: ApiHttpException, visibility: String) {
    val updated = uiState.value.localLogs.map { log ->
        if (log.id == entry.id) log.copy(pendingSyncVisibility = visibility) else log
    }
    logStore.saveAll(updated)
    uiState.value = uiState.value.copy(
        statusText = "Queued ${entry.commonName} (HTTP ${e.statusCode})",
        localLogs = updated,
    )
}
