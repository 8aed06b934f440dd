/*
 * Applies a squad result: a non-null result saves any token, sets the summary and refreshes
 * network data; null shows a connection message.
 */
package com.dalvatro.pondwave

import android.content.SharedPreferences

fun MainActivity.applySquadResult(res: Triple<String, String, String?>?, prefs: SharedPreferences) {
    if (res != null) {
        val (sn, ic, tok) = res
        // A null or blank token leaves any stored token unchanged.
        if (!tok.isNullOrBlank()) prefs.edit().putString("device_token", tok).apply()
        uiState.value = uiState.value.copy(
            squadSummary = "Squad: $sn · Invite Code: $ic"
        )
        refreshNetworkData()
    } else {
        uiState.value = uiState.value.copy(
            squadSummary = "Could not connect to Swamp Squad right now."
        )
    }
}
