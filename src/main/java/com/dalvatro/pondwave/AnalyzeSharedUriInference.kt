/*
 * Forwards shared PCM samples and an optional recording month to offline inference.
 */
package com.dalvatro.pondwave

fun MainActivity.analyzeSharedUriInference(pcm: FloatArray, recordedMonth: Int?) = runOfflineInference(pcm, recordedMonth)
