/*
 * Drives the app end to end under Robolectric against a local HTTP server on port 8765. Logs are
 * written straight into the activity's store and UI state, then pushed through the My Logs and
 * Community tabs while each test polls uiState. The tests check uploads and unpublishing, queuing
 * on server errors and when offline, squad create and join, the launch refresh, and the client's
 * error handling. The server keeps data between runs, so each test uses random states, squad names
 * and notes, and its assertions see only its own records.
 */
package com.dalvatro.pondwave

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dalvatro.pondwave.audio.FarFieldDSP
import com.dalvatro.pondwave.data.ApiHttpException
import com.dalvatro.pondwave.data.PondWaveApiClient
import com.dalvatro.pondwave.model.LocalFrogLog
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlin.math.cos
import kotlin.math.hypot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Needs the server stand-in: `python3 stubs/server.py &` on port 8765 (shared, so names are unique). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityTest {
    /**
     * Launches MainActivity. The tests reach directly into its uiState, logStore, apiClient and
     * refreshNetworkData.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val act get() = rule.activity

    /**
     * Fails at once with a clear message when nothing listens on 8765, rather than letting each
     * wait run to 30 s. The probe itself waits up to 2 s.
     */
    @Before fun serverUp() {
        runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 8765), 2000) } }
            .onFailure { fail("Server stand-in not running on 8765: start `python3 stubs/server.py &`") }
    }

    /**
     * Drains the paused main looper before each check. Without this, posted state updates would
     * never run and the wait would reach its 30 s limit.
     */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun log(id: String) = act.uiState.value.localLogs.first { it.id == id }
    /**
     * Scrolls first, because the node may lie outside the visible part of a scrolling list.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun tab(text: String) = rule.onNodeWithText(text).performClick()
    private fun refresh() = rule.runOnUiThread { act.refreshNetworkData() }

    /** A saved log with a clip, as Save Log leaves it. */
    private fun seedLog(species: String = "eastern_spadefoot", lat: Double = 35.5, lon: Double = -79.0): LocalFrogLog {
        // A random id keeps clip file names and notes unique across runs on the shared server.
        val id = UUID.randomUUID().toString()
        val clip = "clip_$id.wav"
        // Writes 3200 samples of a sawtooth that repeats every 40 samples, from -0.5 up to 0.475,
        // as 16-bit WAV. The first test later compares these bytes with the downloaded clip.
        File(act.filesDir, clip).writeBytes(FarFieldDSP.encodeWavPcm16(FloatArray(3200) { (it % 40) / 40f - 0.5f }))
        // The note "note <id>" is unique, so tests can scroll to this exact sighting and count it
        // on the server.
        val entry = LocalFrogLog(id, species, "Eastern Spadefoot", "Scaphiopus holbrookii", 80, "Strong", lat, lon,
            act.uiState.value.selectedState, "note $id", 2, 70.0, false, 1L, clipFileName = clip)
        rule.runOnUiThread {
            // Writes the store and the UI state together, on the UI thread, so a later loadAll
            // agrees with what the screen shows.
            act.logStore.saveAll(act.uiState.value.localLogs + entry)
            act.uiState.value = act.uiState.value.copy(localLogs = act.uiState.value.localLogs + entry)
        }
        return entry
    }

    /**
     * Traces one log through upload, the stored published id, the public list after a refresh,
     * clip playback from the cache, and unpublish.
     */
    @Test fun uploadPublicPlayRemoteClipThenUnpublish() {
        // A state of its own, so the shared server's public list holds only this log.
        rule.runOnUiThread { act.uiState.value = act.uiState.value.copy(selectedState = "T" + UUID.randomUUID().toString().take(6)) }
        val entry = seedLog()
        tab("My Logs")
        click("Upload to Public Map")
        waitFor { log(entry.id).publishedId != null }
        assertEquals("Uploaded Eastern Spadefoot to Public Map!", act.uiState.value.statusText)
        assertEquals("public", log(entry.id).publishedVisibility)
        // single() also requires exactly one stored log, and its published id must match, which
        // proves the result was persisted and not only shown.
        assertEquals(log(entry.id).publishedId, act.logStore.loadAll().single().publishedId)
        val pubId = log(entry.id).publishedId!!
        refresh()
        waitFor { act.uiState.value.publicLogs.any { it.id == pubId } }

        val url = act.uiState.value.publicLogs.first { it.id == pubId }.clipUrl!!
        val players = mutableListOf<ShadowMediaPlayer>()
        // A default MediaInfo lets any data source prepare. The create listener collects every
        // shadow player, so the test can find the one that started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        tab("Community")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(entry.notes))
        click("Play Clip")
        // The expected cache name is remote_ followed by the URL's hashCode and .m4a.
        val cached = File(act.cacheDir, "remote_${url.hashCode()}.m4a")
        waitFor { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        assertEquals(DataSource.toDataSource(cached.absolutePath), players.last().dataSource)
        // The downloaded bytes must equal the local clip, so the Base64 upload and the download
        // changed nothing.
        assertTrue(cached.readBytes().contentEquals(File(act.filesDir, entry.clipFileName!!).readBytes()))

        tab("My Logs")
        click("Unpublish")
        waitFor { log(entry.id).publishedId == null }
        assertEquals("Unpublished Eastern Spadefoot.", act.uiState.value.statusText)
        refresh()
        waitFor { act.uiState.value.publicLogs.none { it.id == pubId } }
        // After unpublishing, the row offers Upload again.
        rule.onNodeWithText("Upload to Public Map").assertExists()
    }

    /**
     * Covers three failures. A 403 is final and nothing is queued. A 503 queues the log. No
     * connection queues it as offline. A later refresh then sends the queued log once.
     */
    @Test fun uploadRejectedQueuedOfflineThenSentOnRefresh() {
        val entry = seedLog()
        tab("My Logs")
        // No squad joined on this install: the server refuses a squad share for good.
        click("Share to Swamp Squad")
        waitFor { act.uiState.value.statusText.startsWith("Upload rejected") }
        assertEquals("Upload rejected (403): Join a Swamp Squad first", act.uiState.value.statusText)
        // A permanent rejection leaves nothing queued.
        assertEquals(null, log(entry.id).pendingSyncVisibility)

        // A server error keeps the log for the next refresh.
        val busy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        busy.createContext("/") { ex ->
            val b = """{"detail":"busy"}""".toByteArray()
            ex.sendResponseHeaders(503, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        busy.start()
        // Replacing apiClient points the app at the 503 server.
        act.apiClient = PondWaveApiClient("http://127.0.0.1:${busy.address.port}")
        click("Upload to Public Map")
        waitFor { log(entry.id).pendingSyncVisibility == "public" }
        assertEquals("Queued Eastern Spadefoot (HTTP 503)", act.uiState.value.statusText)
        rule.onNodeWithText("Queued for upload (public)").assertExists()

        busy.stop(0) // nothing listens there now: no connection
        rule.runOnUiThread { act.uiState.value = act.uiState.value.copy(statusText = "") }
        click("Upload to Public Map")
        waitFor { act.uiState.value.statusText.startsWith("Offline — queued Eastern Spadefoot") }
        // The queued visibility is persisted in the store, not only held in memory.
        assertEquals("public", act.logStore.loadAll().single().pendingSyncVisibility)

        // Points the app back at the shared server before the refresh.
        act.apiClient = PondWaveApiClient("http://localhost:8765")
        // Two refreshes started back to back send the queued log once.
        rule.runOnUiThread { act.refreshNetworkData(); act.refreshNetworkData() }
        waitFor { log(entry.id).publishedId != null }
        assertEquals(null, log(entry.id).pendingSyncVisibility)
        waitFor { act.uiState.value.publicLogs.any { it.id == log(entry.id).publishedId } }
        // Counting by the unique note on the server shows that only one copy was uploaded.
        assertEquals(1, act.apiClient.fetchPublicSightings(entry.state).count { it.notes == entry.notes })
    }

    /**
     * The first install creates a squad and shares a log. Clearing preferences and local logs then
     * acts as a second install, which fails with a wrong code and then joins with the real one
     * typed in lower case.
     */
    @Test fun squadCreateThenJoinFromSecondInstall() {
        val squad = "Pond ${UUID.randomUUID().toString().take(8)}"
        tab("Community")
        rule.onNodeWithText("Observer name").performTextInput("Ann")
        rule.onNodeWithText("Squad name").performTextInput(squad)
        click("Create Squad")
        waitFor { act.uiState.value.squadFeed?.squadName == squad }
        val code = act.uiState.value.squadFeed!!.inviteCode!!
        val entry = seedLog()
        tab("My Logs")
        click("Share to Swamp Squad")
        waitFor { log(entry.id).publishedVisibility == "squad" }

        // Second install: no token, nothing seen yet.
        act.getSharedPreferences("pondwave", Context.MODE_PRIVATE).edit().clear().commit()
        rule.runOnUiThread { act.uiState.value = act.uiState.value.copy(squadFeed = null, localLogs = emptyList()) }
        tab("Community")
        rule.onNodeWithText("Observer name").performTextClearance()
        rule.onNodeWithText("Observer name").performTextInput("Ben")
        // Picks a code that cannot equal the real one.
        rule.onNodeWithText("6-character invite code").performTextInput(if (code == "ZZZZZZ") "ZZZZZY" else "ZZZZZZ")
        click("Join Squad")
        // A wrong code ends in this summary text rather than a crash.
        waitFor { act.uiState.value.squadSummary == "Could not connect to Swamp Squad right now." }
        rule.onNodeWithText("Could not connect to Swamp Squad right now.").assertExists()
        rule.onNodeWithText("6-character invite code").performTextClearance()
        // Lower case works because the invite field upper-cases its input.
        rule.onNodeWithText("6-character invite code").performTextInput(code.lowercase())
        click("Join Squad")
        waitFor { act.uiState.value.squadFeed?.members?.contains("Ben") == true }
        val feed = act.uiState.value.squadFeed!!
        // The assertion expects members in the order they joined.
        assertEquals(listOf("Ann", "Ben"), feed.members)
        // Ben's feed holds Ann's earlier share, so a later member sees sightings shared before
        // joining.
        assertEquals("Ann", feed.sightings.single().observerName)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(entry.notes))
    }

    @Test fun refreshShowsForecastAndUpdateBanner() {
        // No refresh is called here: the test waits for the one started at launch.
        waitFor { act.uiState.value.forecast != null && act.uiState.value.updateBanner != null }
        rule.onNodeWithText("PondWave v1.2.0 available").assertExists()
        // NC in stubs/weather.json: 68°F, 78%, 0.4 in.
        rule.onNodeWithText("Chorus Forecast · NC: High").assertExists()
        // The forecast temperature is expected to become the slider's value.
        assertEquals(68f, act.uiState.value.tempF)
    }

    @Test fun serverRulesAndErrors() {
        val api = act.apiClient
        // Returns the exception so its fields can be checked. fail() throws AssertionError, which
        // this catch does not take, and the final throw only satisfies the return type.
        fun err(block: () -> Unit): ApiHttpException =
            try { block(); fail("expected ApiHttpException"); throw AssertionError() } catch (e: ApiHttpException) { e }
        err { api.unpublish("nope") }.let { assertEquals(404 to "Sighting not found", it.statusCode to it.detail) }
        // isPermanentClientError is true for this 400, while 429 and 503 below give false.
        err { api.joinSquad("ZZZZZZ", "") }.let { assertEquals(400, it.statusCode); assertTrue(it.isPermanentClientError) }
        err { api.fetchSquadFeed("bogus") }.let { assertEquals(401, it.statusCode) }
        err { api.downloadClipToFile("http://localhost:8765/api/clips/nope.wav", File(act.cacheDir, "x")) }
            .let { assertEquals(404 to "Clip not found", it.statusCode to it.detail) }
        assertTrue(!ApiHttpException(429, "").isPermanentClientError && !ApiHttpException(503, "").isPermanentClientError)

        // Geoprivacy: the spadefoot (5 km) is fuzzed within 5 km; an unprotected species keeps its place.
        val state = "T" + UUID.randomUUID().toString().take(6)
        // Eight uploads of the same protected point give eight separately fuzzed positions to
        // check.
        val ids = (1..8).map { api.uploadLog(seedLog(lat = 35.5, lon = -79.0).copy(state = state), "public", null, null) }
        val plain = api.uploadLog(seedLog("green_treefrog", 30.0, -82.0).copy(state = state), "public", null, null)
        val got = api.fetchPublicSightings(state).associateBy { it.id }
        assertEquals(9, got.size)
        ids.forEach { id ->
            val s = got.getValue(id)
            // Converts degree offsets to km: 111.32 km per degree of latitude, and for longitude
            // that times cos(35.5°) ≈ 0.814, about 90.6 km. E.g. offsets of 0.03° and 0.02° give
            // hypot(3.34, 1.81) ≈ 3.8 km.
            val km = hypot((s.lat!! - 35.5) * 111.32, (s.lon!! + 79.0) * 111.32 * cos(Math.toRadians(35.5)))
            // 5.01 allows about 10 m beyond the 5 km radius.
            assertTrue("moved $km km", km <= 5.01 && s.fuzzKm == 5.0 && s.geoprivacyProtected)
        }
        // Exact equality holds because an unprotected sighting comes back with its coordinates
        // unchanged.
        got.getValue(plain).let { assertTrue(it.lat == 30.0 && it.lon == -82.0 && !it.geoprivacyProtected) }
    }
}
