/*
 * Handles a refused upload by clearing only the log's pending visibility, leaving any earlier
 * publish id and visibility as they were.
 */
package com.dalvatro.pondwave

import com.dalvatro.pondwave.data.ApiHttpException
import com.dalvatro.pondwave.model.LocalFrogLog

internal fun MainActivity.uploadLogRejected(entry: LocalFrogLog, e: ApiHttpException) {
    val updated = uiState.value.localLogs.map { log ->
        if (log.id == entry.id) log.copy(pendingSyncVisibility = null) else log
    }
    logStore.saveAll(updated)
    uiState.value = uiState.value.copy(
        statusText = "Upload rejected (${e.statusCode}): ${e.detail}",
        localLogs = updated,
    )
}
