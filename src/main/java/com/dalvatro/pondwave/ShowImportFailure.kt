/*
 * Shows an import failure as status text built from the throwable's message.
 */
package com.dalvatro.pondwave

fun MainActivity.showImportFailure(t: Throwable) {
    uiState.value = uiState.value.copy(
        statusText = "Import failed: ${t.message}"
    )
}
