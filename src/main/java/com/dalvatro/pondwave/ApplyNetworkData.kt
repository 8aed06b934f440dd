/*
 * Merges one network refresh into UI state, keeping the current value for each part whose fetch
 * returned null.
 */
package com.dalvatro.pondwave

import com.dalvatro.pondwave.model.ChorusForecast
import com.dalvatro.pondwave.model.RemoteSighting
import com.dalvatro.pondwave.model.SquadFeed

fun MainActivity.applyNetworkData(
    st: String,
    sq: SquadFeed?,
    f: ChorusForecast?,
    pub: List<RemoteSighting>,
    upd: Pair<String, String>?
) {
    // Drop results fetched for a state that is no longer selected.
    if (uiState.value.selectedState != st) return
    uiState.value = uiState.value.copy(
        forecast = f ?: uiState.value.forecast,
        tempF = f?.tempF?.toFloat() ?: uiState.value.tempF,
        publicLogs = mergePublicLogsRefresh(pub, uiState.value.publicLogs),
        squadFeed = sq ?: uiState.value.squadFeed,
        squadSummary = sq?.let {
            // The summary is rebuilt only when both the squad name and the invite code are
            // present; otherwise the previous summary stays.
            val n = it.squadName ?: return@let uiState.value.squadSummary
            val code = it.inviteCode ?: return@let uiState.value.squadSummary
            "Squad: $n · Code: $code · Members: ${it.members.joinToString(", ")}"
        } ?: uiState.value.squadSummary,
        updateBanner = upd
    )
}
