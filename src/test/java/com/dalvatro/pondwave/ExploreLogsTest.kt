/*
 * Drives MainActivity's Compose UI under Robolectric to check the Explore field guide and the My
 * Logs list. The Explore test narrows the species list with the search field and the chip toggles,
 * then reads the count from the header after each step. The My Logs test puts two logs straight
 * into uiState and checks what their cards show. Every MediaPlayer the app creates is captured
 * through ShadowMediaPlayer, so each playback check idles the main looper and then reads the data
 * source of the newest player.
 */
package com.dalvatro.pondwave

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dalvatro.pondwave.model.LocalFrogLog
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
// Wide enough that the four filter chips in their plain Row are on screen.
@Config(qualifiers = "w480dp-h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExploreLogsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val act get() = rule.activity
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before fun mediaPlayers() {
        // Supplies a default MediaInfo for any data source, so the players the app creates can be
        // prepared and started without registering each file first.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Records each new player's shadow in creation order; playing() relies on the last entry
        // being the player that was just started.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun count(n: Int) = rule.onNodeWithText("Southeast Field Guide ($n / 51)").assertExists()
    /**
     * onNode needs exactly one text field on screen; clearing it first makes each call replace the
     * query instead of appending to it.
     */
    private fun search(text: String) = rule.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(text) }
    private fun playing(): DataSource {
        // Runs work posted to the main looper, such as the player's start, before the player's
        // state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        return players.last().dataSource
    }

    @Test fun exploreFiltersBySearchAndChipsAndPlaysReference() {
        rule.onNodeWithText("Explore").performClick()
        count(14)
        // "trill" is in the call text of three species and in Cope's description.
        search("trill")
        count(4)
        // Chips narrow the current search result: "trill" plus Brown-safe leaves only Southern
        // Toad, and clearing the search then widens the list to the 3 Brown-safe species.
        click("Brown-safe")
        count(1)
        rule.onNodeWithText("Southern Toad").assertExists()
        search("")
        count(3)
        // Chips combine: Brown-safe and Common Sounds together show 2 species with no mating call
        // reference buttons, and turning Brown-safe off again leaves the 8 Common Sounds species.
        click("Common Sounds")
        count(2)
        rule.onAllNodesWithText("Mating call reference").assertCountEquals(0)
        click("Brown-safe")
        count(8)
        search("zzz")
        rule.onNodeWithText("No species match these filters.").assertExists()
        search("Cuban")
        click("Common sound reference")
        // The reference sound is copied from assets into the cache under a ref_ prefix before it
        // plays, so the test compares both the played path and the copied bytes with the asset.
        val ref = File(act.cacheDir, "ref_cuban_treefrog_distress_call.wav")
        assertEquals(DataSource.toDataSource(ref.absolutePath), playing())
        assertArrayEquals(act.assets.open("vocalizations/cuban_treefrog_distress_call.wav").readBytes(), ref.readBytes())
    }

    @Test fun myLogsListsDetailsAndPlaysClipOrReference() {
        rule.onNodeWithText("My Logs").performClick()
        rule.onNodeWithText("No saved frog logs yet.").assertExists()
        // Gives the saved log's clip a real file in filesDir, which is the path Play Recording is
        // expected to hand to the player.
        File(act.filesDir, "clip_a.wav").writeBytes(ByteArray(64))
        val saved = LocalFrogLog("a", "eastern_spadefoot", "Eastern Spadefoot", "Scaphiopus holbrookii", 80, "Strong",
            35.5, -79.0, "NC", "by the culvert", 2, 70.0, true, 1L, clipFileName = "clip_a.wav", photoFileName = "photo_a.jpg")
        val published = LocalFrogLog("b", "southern_toad", "Southern Toad", "Anaxyrus terrestris", 55, "Possible",
            30.0, -84.0, "FL", "", 1, null, false, 2L, publishedId = "p1", publishedVisibility = "public")
        // Sets the logs directly on the UI thread and skips storage, so the list renders exactly
        // these two entries.
        rule.runOnUiThread { act.uiState.value = act.uiState.value.copy(localLogs = listOf(saved, published)) }
        rule.onNodeWithText("My Frog Logs (2)").assertExists()
        for (t in listOf("Eastern Spadefoot · 80% Strong", "by the culvert", "Photo attached", "Saved on this device", "Published (public)"))
            // performScrollTo fails when the node is missing, so scrolling to each text also
            // asserts that it exists.
            rule.onNodeWithText(t).performScrollTo()
        // This line is built from the saved log's state, its chorus index 2, its temperature 70.0
        // and its far-field flag set to true.
        rule.onNodeWithText("NC · USGS 2 · 70°F · far-field", substring = true).assertExists()
        // Upload only for the unpublished log, unpublish only for the published one.
        rule.onAllNodesWithText("Upload to Public Map").assertCountEquals(1)
        rule.onAllNodesWithText("Unpublish").assertCountEquals(1)
        click("Play Recording")
        assertEquals(DataSource.toDataSource(File(act.filesDir, "clip_a.wav").absolutePath), playing())
        // click requires a single match, so only one Play Reference button may be on screen; it
        // plays the southern toad advertisement copied into the cache.
        click("Play Reference")
        assertEquals(DataSource.toDataSource(File(act.cacheDir, "ref_southern_toad_advertisement.wav").absolutePath), playing())
    }
}
