/*
 * Reports an unpublish failure in the status message; local logs stay unchanged.
 */
package com.dalvatro.pondwave

internal fun MainActivity.unpublishLogFailed(t: Throwable) {
    uiState.value = uiState.value.copy(statusText = "Unpublish failed: ${t.message}")
}
