/*
 * Exercises live Sound ID, log saving, replay and the state forecast through MainActivity under
 * Robolectric. recordTone grants the microphone permission and routes every AudioRecord read to a
 * fixed 5 s tone through ShadowAudioRecord. It then presses start and stop and waits on uiState,
 * so the tests that call it begin from a finished identification. Saved and replayed files are
 * compared byte for byte with FarFieldDSP.encodeWavPcm16 of that tone, and the forecast test
 * points the app's API client at a local HttpServer. The pre-roll test uses PreRollRingBuffer on
 * its own with a four-sample capacity.
 */
package com.dalvatro.pondwave

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dalvatro.pondwave.audio.FarFieldDSP
import com.dalvatro.pondwave.audio.PreRollRingBuffer
import com.dalvatro.pondwave.data.PondWaveApiClient
import com.dalvatro.pondwave.model.SpecParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SoundIdTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val act get() = rule.activity

    /** 5 s of a 1500 Hz tone: the southern leopard frog's call band (1350–1650 Hz). */
    private val tone = FloatArray(160_000) { (0.3 * sin(2 * PI * 1500 * it / 32_000)).toFloat() }

    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Captures the AudioRecord the app opens, so its source, rate, channels and format can be
     * checked.
     */
    private var mic: AudioRecord? = null

    /**
     * Removes the source provider, so a later test's AudioRecord does not keep reading this test's
     * tone.
     */
    @After fun quietMic() = ShadowAudioRecord.clearSource()

    /** Feeds [tone] through the shadow microphone, then stops and waits for the result. */
    private fun recordTone() {
        shadowOf(act.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var pos = 0
        // Every AudioRecord the app creates reads from the same tone through pos; once the tone is
        // used up, each read returns 0.
        ShadowAudioRecord.setSourceProvider { rec -> mic = rec; object : ShadowAudioRecord.AudioRecordSource {
            override fun readInFloatArray(a: FloatArray, off: Int, size: Int, blocking: Boolean): Int {
                // Copies up to size samples from where the last read stopped and returns how many
                // it copied.
                val n = minOf(size, tone.size - pos)
                tone.copyInto(a, off, pos, pos + n)
                pos += n
                return n
            }
        } }
        click("Start Sound ID")
        // One spectrogram column per 3200-sample read: all 50 mean the whole tone was kept.
        waitFor { act.uiState.value.spectrogramColumns.size == 50 }
        click("Stop & Identify")
        // Analysis runs after stop, and the wait ends once candidates is filled.
        waitFor { act.uiState.value.candidates.isNotEmpty() }
    }

    @Test fun recordedToneIsIdentified() {
        recordTone()
        val s = act.uiState.value
        assertEquals("southern_leopard_frog", s.candidates.first().speciesId)
        assertEquals("Southern Leopard Frog (${s.candidates.first().strengthPercent}%)", s.statusText)
        // A 0.3-amplitude sine has an RMS of about 0.21, roughly -13.5 dBFS, so a level under -60
        // would mean silence reached the meter.
        assertTrue(s.metrics.rmsDbfs > -60)
        // Long-Range Aim (the default) records the UNPROCESSED source, mono float at 32 kHz.
        val m = mic!!
        assertEquals(listOf(MediaRecorder.AudioSource.UNPROCESSED, 32_000, 1, AudioFormat.ENCODING_PCM_FLOAT),
            listOf(m.audioSource, m.sampleRate, m.channelCount, m.audioFormat))
        // After identification the start button is back, so recording has stopped.
        rule.onNodeWithText("Start Sound ID").assertExists()
        val c = s.candidates.first()
        rule.onNodeWithText("Southern Leopard Frog · ${c.strengthPercent}% ${c.strengthLabel}").performScrollTo().assertExists()
    }

    @Test fun savedLogWithPhotoSurvivesRestart() {
        shadowOf(act.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Setting the time gives the fix a timestamp; the saved log's lat of 35.5 comes from this
        // location.
        shadowOf(act.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.5; longitude = -79.0; time = 1 })
        recordTone()
        val photo = File(act.cacheDir, "pick.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        click("Add Photo")
        // Add Photo starts an activity for result; the test answers it with a file Uri, as a
        // picker would return it.
        val request = shadowOf(act).nextStartedActivityForResult.intent
        shadowOf(act).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor { rule.onAllNodesWithText("Photo Attached").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Notes").performScrollTo().performTextInput("by the pond")
        // Chooses chorus index 3, which is stored as usgsChorusIndex.
        click("3")
        click("Save Log")
        val log = act.logStore.loadAll().single()
        assertEquals("southern_leopard_frog", log.speciesId)
        assertEquals("by the pond" to 3, log.notes to log.usgsChorusIndex)
        assertEquals(35.5, log.lat, 1e-9)
        assertEquals("NC" to true, log.state to log.farFieldUsed)
        // The saved clip is the whole tone as 16-bit PCM WAV, with no processing applied.
        assertArrayEquals(FarFieldDSP.encodeWavPcm16(tone), File(act.filesDir, log.clipFileName!!).readBytes())
        // The picked photo is copied into filesDir under the log's photo file name.
        assertArrayEquals(photo.readBytes(), File(act.filesDir, log.photoFileName!!).readBytes())
        // After saving, the photo button reads Add Photo again, so the attached photo does not
        // carry over to the next log.
        rule.onNodeWithText("Add Photo").assertExists()

        // Recreating the activity rebuilds uiState; the log must come back from storage equal to
        // the one that was saved.
        rule.activityRule.scenario.recreate()
        assertEquals(listOf(log), act.uiState.value.localLogs)
        rule.onNodeWithText("My Logs").performClick()
        rule.onNodeWithText("by the pond", substring = true).assertExists()
    }

    @Test fun playsLastRecordingPlainAndBoosted() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        recordTone()
        val file = File(act.cacheDir, "last_recording.wav")
        click("Play Last Recording")
        // single() also asserts that only one player was created.
        assertEquals(DataSource.toDataSource(file.absolutePath), players.single().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertArrayEquals(FarFieldDSP.encodeWavPcm16(tone), file.readBytes())

        // The only toggleable node on screen turns on the replay clarity boost.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        click("Play Last Recording")
        assertEquals(2, players.size)
        val spec = SpecParser.parseDspSpec(act.assets.open("dsp_spec.json").bufferedReader().readText())
        // The expected file is the tone run through applyReplayClarityBoost with the asset DSP
        // spec and then encoded; it must differ from the plain encoding, so the check proves the
        // boost ran.
        val boosted = FarFieldDSP.encodeWavPcm16(FarFieldDSP.applyReplayClarityBoost(tone, spec))
        assertFalse(boosted.contentEquals(FarFieldDSP.encodeWavPcm16(tone)))
        // The same last_recording.wav is overwritten with the boosted audio and played by a second
        // player.
        assertArrayEquals(boosted, file.readBytes())
        assertEquals(DataSource.toDataSource(file.absolutePath), players.last().dataSource)
    }

    @Test fun preRollKeepsLastSecondsInOrderOnlyWhenArmed() {
        // Capacity is maxSeconds times sampleRate: 1.0 × 4 = 4 samples.
        val b = PreRollRingBuffer(maxSeconds = 1.0, sampleRate = 4)
        b.push(floatArrayOf(9f))
        // A push made before the buffer is armed is dropped.
        assertEquals(0, b.snapshot().size)
        b.active = true
        b.push(floatArrayOf(1f, 2f, 3f))
        assertArrayEquals(floatArrayOf(1f, 2f, 3f), b.snapshot(), 0f)
        b.push(floatArrayOf(4f, 5f, 6f))
        // After six samples only the newest four remain, oldest first; 1 and 2 have been
        // overwritten.
        assertArrayEquals(floatArrayOf(3f, 4f, 5f, 6f), b.snapshot(), 0f)
        // 4 samples at 4 Hz fill 1.0 s.
        assertEquals(1.0, b.filledSeconds(), 0.0)
        b.zeroAndRelease()
        b.push(floatArrayOf(7f))
        // After zeroAndRelease the buffer is empty and this push is dropped, as it was before the
        // buffer was armed.
        assertEquals(0, b.snapshot().size)
    }

    @Test fun choosingAnotherStateRefetchesItsForecast() {
        val paths = java.util.Collections.synchronizedList(mutableListOf<String>())
        // Port 0 picks a free port, which is read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            paths += ex.requestURI.toString()
            val st = ex.requestURI.query.orEmpty().substringAfter("state=", "")
            // Only /api/forecast returns data and echoes the requested state; every other path
            // gets a 404 with "{}".
            val body = if (ex.requestURI.path == "/api/forecast") """{"state":"$st","chorus_level":"High","headline":"Loud night",""" +
                """"temp_f":64.0,"humidity_pct":80,"rain_24h_in":0.5,"active_species_count":4}""" else "{}"
            // A length of 0 in sendResponseHeaders sends the body chunked, with no declared
            // length.
            ex.sendResponseHeaders(if (body == "{}") 404 else 200, 0)
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            // Replaces the client on the UI thread before any click, so forecast requests go to
            // the local server.
            rule.runOnUiThread { act.apiClient = PondWaveApiClient("http://127.0.0.1:${server.address.port}") }
            // The state chip shows the current state, NC, and clicking it moves the selection to
            // SC.
            click("NC")
            assertEquals("SC", act.uiState.value.selectedState)
            waitFor { act.uiState.value.forecast?.state == "SC" }
            assertTrue("/api/forecast?state=SC" in paths)
            // tempF is taken from the forecast's temp_f of 64.0.
            assertEquals(64f, act.uiState.value.tempF)
            rule.onNodeWithText("Chorus Forecast · SC: High").performScrollTo().assertExists()
        } finally {
            // Stops the server with no delay, even when an assertion above has thrown.
            server.stop(0)
        }
    }
}
