/*
 * The My Logs tab: the saved local logs with their details and publish state, each with a play
 * button, upload to Public Map / share to Swamp Squad while unpublished, and unpublish once
 * published.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvatro.pondwave.model.LocalFrogLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The buttons in each row depend on publishedId: when it is null, both upload targets are offered;
 * otherwise only Unpublish is.
 */
@Composable
internal fun MyLogsTab(
    state: PondWaveUiState,
    palette: PondWaveColors,
    onPlayLocalLog: (LocalFrogLog) -> Unit,
    onUploadLog: (LocalFrogLog, String) -> Unit,
    onUnpublishLog: (LocalFrogLog) -> Unit,
) {
    val logs = state.localLogs
    // Built on each recomposition. It uses the device time zone, and the fixed US locale keeps the
    // digits ASCII.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    val header = MyLogsCountHeader(state, palette)
    val emptyHint = MyLogsEmptyHint(palette)
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { header.invoke(this) }
        // The empty hint appears below the count header, not in its place.
        if (logs.isEmpty()) item { emptyHint.invoke(this) }
        // Each row is looked up by index in the same logs snapshot that gives the size.
        items(logs.size, key = ItemKeyLookup({ (it as LocalFrogLog).id }, logs), contentType = MyLogsTabItemContentTypeLambda(MyLogsTabNullKeyLambda, logs)) { index ->
            val log = logs[index]
            Column(
                Modifier.fillMaxWidth().background(palette.card, RoundedCornerShape(14.dp))
                    .border(1.dp, palette.border, RoundedCornerShape(14.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text("${log.commonName} · ${log.strengthPercent}% ${log.strengthLabel}", color = palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(log.scientificName, color = palette.muted, fontSize = 12.sp)
                // tempF may be null and is then left out; e.g. 70.4 shows " · 70°F".
                Text(
                    "${dateFormat.format(Date(log.createdAtMs))} · ${log.state} · USGS ${log.usgsChorusIndex}" +
                        (log.tempF?.let { " · ${"%.0f".format(it)}°F" } ?: "") + (if (log.farFieldUsed) " · far-field" else ""),
                    color = palette.muted,
                    fontSize = 12.sp,
                )
                // Shows the log's own lat and lon to 4 decimals, without any fuzz radius.
                Text("${"%.4f".format(log.lat)}, ${"%.4f".format(log.lon)}", color = palette.muted, fontSize = 11.sp)
                if (log.notes.isNotBlank()) Text(log.notes, color = palette.text, fontSize = 12.sp)
                if (log.photoFileName != null) Text("Photo attached", color = palette.muted, fontSize = 11.sp)
                // Published visibility wins over queued visibility. The offline test looks for
                // "Queued for upload (public)".
                Text(
                    log.publishedVisibility?.let { "Published ($it)" }
                        ?: log.pendingSyncVisibility?.let { "Queued for upload ($it)" }
                        ?: "Saved on this device",
                    color = palette.accent,
                    fontSize = 11.sp,
                )
                // Horizontal scrolling keeps every button reachable on narrow screens.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(PlayLocalLogClick(onPlayLocalLog, log)) { PlayLogButtonLabel(log).invoke(this) }
                    // A queued log still shows both upload buttons, because only publishedId hides
                    // them. Tapping again retries the upload, as the offline test does.
                    if (log.publishedId == null) {
                        OutlinedButton(UploadExistingLogPublicAction(onUploadLog, log)) { Text("Upload to Public Map", fontSize = 11.sp) }
                        OutlinedButton(UploadExistingLogSquadAction(onUploadLog, log)) { Text("Share to Swamp Squad", fontSize = 11.sp) }
                    } else {
                        // Once publishedId is cleared after an unpublish, the upload buttons come
                        // back, as the first test checks.
                        OutlinedButton(UnpublishLogClick(onUnpublishLog, log)) { with(UnpublishLabel(palette)) { Content() } }
                    }
                }
            }
        }
    }
}
