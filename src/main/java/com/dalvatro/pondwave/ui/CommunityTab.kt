/*
 * The Community tab: create a Swamp Squad (name + observer) or join one (6-character invite code +
 * observer), the squad summary, members and feed, then the public map sightings for the selected
 * state. Sightings with a clip URL get a play button.
 */
package com.dalvatro.pondwave.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvatro.pondwave.model.RemoteSighting

/**
 * The three form fields are kept with remember, so they reset whenever the tab leaves composition.
 * Text is trimmed only when sent. The squad section depends on state.squadFeed, while the public
 * list always follows it.
 */
@Composable
internal fun CommunityTab(
    state: PondWaveUiState,
    palette: PondWaveColors,
    onCreateSquad: (String, String) -> Unit,
    onJoinSquad: (String, String) -> Unit,
    onPlayRemoteClip: (String) -> Unit,
) {
    // One observer name serves both forms, Create and Join.
    var squadName by remember { mutableStateOf("") }
    var observer by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    val accentButton = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = Color.Black)
    val feed = state.squadFeed
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Swamp Squad", color = palette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(state.squadSummary, color = palette.accent, fontSize = 12.sp)
                OutlinedTextField(observer, { observer = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Observer name") })
                OutlinedTextField(squadName, { squadName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Squad name") })
                // Enabled only when both fields hold non-blank text. Values are trimmed when sent,
                // e.g. "  Pond " goes out as "Pond".
                Button(
                    onClick = { onCreateSquad(squadName.trim(), observer.trim()) },
                    enabled = squadName.isNotBlank() && observer.isNotBlank(),
                    colors = accentButton,
                ) { Text("Create Squad") }
                // Invite codes are 6 letters or digits; input is upper-cased and cut to 6.
                OutlinedTextField(
                    inviteCode,
                    { inviteCode = it.filter { c -> c.isLetterOrDigit() }.uppercase().take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("6-character invite code") },
                )
                // Needs exactly 6 characters. The field already filtered and upper-cased the code,
                // so a code typed in lower case, as the squad test does, is sent in upper case.
                OutlinedButton(
                    onClick = { onJoinSquad(inviteCode, observer.trim()) },
                    enabled = inviteCode.length == 6 && observer.isNotBlank(),
                ) { Text("Join Squad") }
            }
        }
        // Squad rows appear only once a create, join or refresh has stored a feed.
        if (feed != null) {
            item {
                // Name and code may each be null. E.g. name null, code "AB12CD" and members Ann
                // and Ben give "Squad · Code: AB12CD · Members: Ann, Ben".
                Text(
                    "${feed.squadName ?: "Squad"}${feed.inviteCode?.let { " · Code: $it" } ?: ""} · Members: ${feed.members.joinToString(", ")}",
                    color = palette.text,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (feed.sightings.isEmpty()) item { Text("No squad sightings yet.", color = palette.muted, fontSize = 13.sp) }
            // Rows are addressed by position. Squad sightings use the same card as the public
            // list.
            items(feed.sightings.size) { index -> CommunitySightingCard(feed.sightings[index], palette, onPlayRemoteClip) }
        }
        item {
            // The count in brackets is the size of publicLogs for the state shown.
            Text("Public Map · ${state.selectedState} (${state.publicLogs.size})", color = palette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        if (state.publicLogs.isEmpty()) item { Text("No public sightings for ${state.selectedState} yet.", color = palette.muted, fontSize = 13.sp) }
        items(state.publicLogs.size) { index -> CommunitySightingCard(state.publicLogs[index], palette, onPlayRemoteClip) }
    }
}

/**
 * Shows one sighting from the server. For protected species the coordinates arrive already fuzzed,
 * and fuzzKm gives the ± radius.
 */
@Composable
private fun CommunitySightingCard(s: RemoteSighting, palette: PondWaveColors, onPlayRemoteClip: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(palette.card, RoundedCornerShape(14.dp))
            .border(1.dp, palette.border, RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("${s.commonName} · ${s.strengthPercent}%", color = palette.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("${s.scientificName} · ${s.state} · USGS ${s.usgsChorusIndex} · by ${s.observerName}", color = palette.muted, fontSize = 12.sp)
        if (s.notes.isNotBlank()) Text(s.notes, color = palette.text, fontSize = 12.sp)
        Text(
            when {
                // Both coordinates are shown to 3 decimals with the radius. E.g. 35.51234, -79.0
                // with fuzzKm 5.0 and protection gives "35.512, -79.000 (±5.0 km) · geoprivacy".
                s.lat != null && s.lon != null ->
                    "${"%.3f".format(s.lat)}, ${"%.3f".format(s.lon)} (±${"%.1f".format(s.fuzzKm)} km)" + (if (s.geoprivacyProtected) " · geoprivacy" else "")
                // Missing coordinates on a protected sighting mean the location was withheld.
                // Missing coordinates without protection read "No location".
                s.geoprivacyProtected -> "Location hidden (geoprivacy)"
                else -> "No location"
            },
            color = palette.muted,
            fontSize = 11.sp,
        )
        // The button appears only when clip_url was present, and it passes the URL to
        // onPlayRemoteClip unchanged.
        s.clipUrl?.let { url ->
            Row { OutlinedButton({ onPlayRemoteClip(url) }) { Text("Play Clip", fontSize = 11.sp) } }
        }
    }
}
