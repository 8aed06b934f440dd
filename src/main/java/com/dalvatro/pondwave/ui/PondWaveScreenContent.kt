/*
 * Lays out the main PondWave screen body: an optional update banner on top, then one of four tab
 * bodies chosen by state.activeTab. It keeps no state of its own; it passes the caller's callbacks
 * through to the tab composables and turns the two activity-result launchers into pick callbacks
 * that take no arguments. The one shared value it both reads and writes is pendingPhotoUri: a
 * photo picked earlier waits there until the next log save sends it along, and then it is cleared.
 */
package com.dalvatro.pondwave.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvatro.pondwave.model.LocalFrogLog

/**
 * Besides pendingPhotoUri, which the caller owns, the only outside object used directly is
 * context, and only to start the banner's view activity.
 */
@Composable
internal fun PondWaveScreenContent(
    padding: PaddingValues,
    state: PondWaveUiState,
    palette: PondWaveColors,
    mediaPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    pendingPhotoUri: MutableState<Uri?>,
    onToggleRedLight: () -> Unit,
    onSelectState: (String) -> Unit,
    onTempChange: (Float) -> Unit,
    onToggleAimMode: () -> Unit,
    onTogglePreRoll: () -> Unit,
    onToggleRecord: () -> Unit,
    onToggleReplayBoost: () -> Unit,
    onPlayLastRecording: () -> Unit,
    onPlayReferenceAsset: (String) -> Unit,
    onSaveLog: (String, Int, Uri?, String) -> Unit,
    onPlayLocalLog: (LocalFrogLog) -> Unit,
    onUploadExistingLog: (LocalFrogLog, String) -> Unit,
    onUnpublishLog: (LocalFrogLog) -> Unit,
    onCreateSquad: (String, String) -> Unit,
    onJoinSquad: (String, String) -> Unit,
    onPlayRemoteClip: (String) -> Unit,
) {
    // Padding comes before background in the modifier chain, so the background colour fills only
    // the area inside the insets, not the area behind them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .background(palette.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Optional in-app update banner.
        state.updateBanner?.let { (tag, url) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.card)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The tag is inserted exactly as given; for example, a tag of 1.4 renders as
                // "PondWave v1.4 available".
                Text(
                    text = "PondWave v$tag available",
                    color = palette.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Sends the banner URL to whichever activity handles ACTION_VIEW for it; nothing
                // here clears updateBanner, so the banner stays visible after the tap.
                Button(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(url),
                            ),
                        )
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = Color.Black),
                ) { Text("Get", fontSize = 12.sp) }
            }
        }

        // Tabs are keyed by the plain integers 0 to 3, and there is no else branch, so any other
        // activeTab value draws nothing below the banner.
        when (state.activeTab) {
            0 -> {
                // Reading the state value here, during composition, subscribes this tab so it
                // recomposes whenever a photo is picked or cleared.
                val pendingUri = pendingPhotoUri.value
                // The onSaveLog lambda reads pendingPhotoUri.value at click time rather than the
                // pendingUri snapshot, then sets it to null after forwarding, so a picked photo
                // goes only with the next saved log; clearing it first would send null. Media
                // picks allow any MIME type, while photo picks are limited to images.
                SoundIdTab(
                    state = state,
                    palette = palette,
                    pendingPhotoUri = pendingUri,
                    onToggleRedLight = onToggleRedLight,
                    onSelectState = onSelectState,
                    onTempChange = onTempChange,
                    onToggleAimMode = onToggleAimMode,
                    onTogglePreRoll = onTogglePreRoll,
                    onToggleRecord = onToggleRecord,
                    onPickMedia = { mediaPicker.launch(arrayOf("*/*")) },
                    onPickPhoto = { photoPicker.launch("image/*") },
                    onToggleReplayBoost = onToggleReplayBoost,
                    onPlayLastRecording = onPlayLastRecording,
                    onPlayReferenceAsset = onPlayReferenceAsset,
                    onSaveLog = { notes, rating, species ->
                        onSaveLog(notes, rating, pendingPhotoUri.value, species)
                        pendingPhotoUri.value = null
                    },
                )
            }
            1 -> {
                // This tab receives only reference-asset playback and none of the recording or
                // logging callbacks.
                ExploreFrogsTab(state = state, palette = palette, onPlayReferenceAsset = onPlayReferenceAsset)
            }
            2 -> {
                // onUploadExistingLog reaches the tab under the name onUploadLog, with its log and
                // String arguments passed through unchanged.
                MyLogsTab(
                    state = state,
                    palette = palette,
                    onPlayLocalLog = onPlayLocalLog,
                    onUploadLog = onUploadExistingLog,
                    onUnpublishLog = onUnpublishLog,
                )
            }
            3 -> {
                // The squad callbacks take two strings each and are forwarded as is, with no
                // checking done at this level.
                CommunityTab(
                    state = state,
                    palette = palette,
                    onCreateSquad = onCreateSquad,
                    onJoinSquad = onJoinSquad,
                    onPlayRemoteClip = onPlayRemoteClip,
                )
            }
        }
    }
}
