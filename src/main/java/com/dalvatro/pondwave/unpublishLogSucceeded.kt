/*
 * Marks one local log as unpublished by clearing its publish id, visibility and pending
 * visibility.
 */
package com.dalvatro.pondwave

import com.dalvatro.pondwave.model.LocalFrogLog

internal fun MainActivity.unpublishLogSucceeded(entry: LocalFrogLog) {
    val updated = uiState.value.localLogs.map { log ->
        if (log.id == entry.id) log.copy(publishedId = null, publishedVisibility = null, pendingSyncVisibility = null) else log
    }
    // The whole list is saved before the UI state changes.
    logStore.saveAll(updated)
    uiState.value = uiState.value.copy(statusText = "Unpublished ${entry.commonName}.", localLogs = updated)
}
