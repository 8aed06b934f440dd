/*
 * Carries an HTTP status and detail; every 4xx except 429 counts as permanent.
 */
package com.dalvatro.pondwave.data

class ApiHttpException(
    val statusCode: Int,
    val detail: String,
) : Exception("HTTP $statusCode: $detail") {
    val isPermanentClientError: Boolean
        get() = statusCode in 400..499 && statusCode != 429
}
