/*
 * Stores the requested visibility as the matching log's pending visibility after a thrown error,
 * saves the list and reports an outbox message.
 */
package com.dalvatro.pondwave

import com.dalvatro.pondwave.model.LocalFrogLog

internal fun MainActivity.uploadLogOffline(entry: LocalFrogLog, t: Throwable, visibility: String) {
    val updated = uiState.value.localLogs.map { log ->
        if (log.id == entry.id) log.copy(pendingSyncVisibility = visibility) else log
    }
    logStore.saveAll(updated)
    uiState.value = uiState.value.copy(
        statusText = "Offline — queued ${entry.commonName} in outbox (${t.message ?: "no signal"})",
        localLogs = updated,
    )
}
