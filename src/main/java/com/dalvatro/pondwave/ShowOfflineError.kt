/*
 * Shows an inference error as status text only while its generation is current.
 */
package com.dalvatro.pondwave

fun MainActivity.showOfflineError(gen: Long, t: Throwable) {
    // Ignore errors from a superseded analysis.
    if (analysisGen.get() != gen) return
    uiState.value = uiState.value.copy(statusText = "ONNX error: ${t.message}")
}
