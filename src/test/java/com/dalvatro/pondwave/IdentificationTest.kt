/*
 * Checks species identification end to end and at the scoring layer. Two tests share a file into
 * MainActivity through an ACTION_SEND intent and poll its uiState until import and analysis
 * finish. The other tests call AcousticScorer.scorePredictions directly with a hand-built 57-slot
 * probability array, whose slots come from catalog indices and distractor model indices. The
 * catalog, the distractor list and the scoring spec are parsed lazily from the app's assets, and
 * some tests loosen the spec with copy to expose ranking or calibration rules. A synthetic pulsed
 * tone from trill feeds both the shared-WAV test and the pulse-rate estimator.
 */
package com.dalvatro.pondwave

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvatro.pondwave.audio.AcousticScorer
import com.dalvatro.pondwave.model.ScoringResult
import com.dalvatro.pondwave.model.ScoringSpec
import com.dalvatro.pondwave.model.SpecParser
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IdentificationTest {
    /**
     * The rule is empty because each test that needs an activity launches its own through
     * ActivityScenario with a share intent.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private fun asset(name: String) = ctx.assets.open(name).bufferedReader().use { it.readText() }
    private val catalog by lazy { SpecParser.parseCatalog(asset("species_catalog.json")) }
    private val distractors by lazy { SpecParser.parseDistractors(asset("distractors.json")) }
    private val spec by lazy { SpecParser.parseScoringSpec(asset("scoring_spec.json")) }

    /** Cope's gray treefrog style trill: 2400 Hz carrier pulsed at [rate] per second. */
    private fun trill(sr: Int, seconds: Double, rate: Double) = FloatArray((sr * seconds).toInt()) {
        val t = it.toDouble() / sr
        // sin² of pi·rate·t falls to zero rate times per second, so rate sets the pulse rate; at
        // 44 a burst starts every 1/44 s, about 22.7 ms, and each burst peaks at 0.5.
        val p = sin(PI * rate * t)
        (0.5 * p * p * sin(2 * PI * 2400 * t)).toFloat()
    }

    /** Launches MainActivity as a share target with a file:// stream. */
    private fun share(name: String, bytes: ByteArray): MainActivity {
        val f = File(ctx.cacheDir, name).apply { writeBytes(bytes) }
        val i = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("audio/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))
        lateinit var act: MainActivity
        // onActivity runs synchronously once the activity has launched, so act is assigned before
        // it is returned.
        ActivityScenario.launch<MainActivity>(i).onActivity { act = it }
        return act
    }

    /**
     * Idles the main looper on every poll, so work posted back from background analysis is applied
     * before the condition is checked; it gives up after 60 seconds.
     */
    private fun waitFor(cond: () -> Boolean) =
        rule.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    @Test
    fun sharedStereoWavRanksCopesFirst() {
        // 44.1 kHz stereo so the decoder's downmix and resampling to 32 kHz both run.
        val mono = trill(44_100, 3.0, 44.0)
        // A 44-byte header followed by 4 bytes per frame (two 16-bit channels); 3 s at 44.1 kHz
        // gives 132300 frames and a data chunk of 529200 bytes.
        val bb = ByteBuffer.allocate(44 + mono.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size of 36 + data counts everything after the size field; the fmt chunk
        // declares PCM (1), 2 channels, 44100 Hz, a byte rate of 176400, a block align of 4 and 16
        // bits.
        bb.put("RIFF".toByteArray()).putInt(36 + mono.size * 4).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(2).putInt(44_100).putInt(44_100 * 4).putShort(4).putShort(16)
            .put("data".toByteArray()).putInt(mono.size * 4)
        // Left and right carry the same trill at different gains, so the file is truly stereo and
        // the downmix has to combine unequal channels.
        for (x in mono) bb.putShort((x * 32767).toInt().toShort()).putShort((x * 16000).toInt().toShort())
        val act = share("trill.wav", bb.array())
        // Polls until the status leaves both busy texts, whatever it ends as; the next assertion
        // prints that status as its message if the ranking is wrong.
        waitFor { act.uiState.value.statusText !in setOf("Importing…", "Analyzing…") }
        val s = act.uiState.value
        assertEquals(s.statusText, "copes_gray_treefrog", s.candidates.first().speciesId)
        assertTrue(s.grayNote!!, s.grayNote!!.contains("fits Cope's"))
    }

    @Test
    fun sharedNonWavShowsImportFailed() {
        // The bytes begin with an ID3 tag instead of RIFF, and the import must reject them by
        // their content with the exact message checked below.
        share("clip.mp3", "ID3\u0004 not really audio".toByteArray())
        waitFor { rule.onAllNodesWithText("Import failed:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Import failed: not a WAV file").assertExists()
    }

    private fun score(
        vararg p: Pair<Int, Float>, state: String? = null, month: Int? = null,
        tempF: Double? = null, pulse: Double? = null, sp: ScoringSpec = spec,
    ): ScoringResult {
        // Slots that are not listed stay at 0; species and distractors share this one array,
        // addressed by catalog index and by distractor modelIndex.
        val probs = FloatArray(57).also { a -> p.forEach { a[it.first] = it.second } }
        return AcousticScorer.scorePredictions(probs, state, month, tempF, pulse, catalog, distractors, sp)
    }
    private fun idx(id: String) = catalog.first { it.id == id }.index
    private fun dIdx(id: String) = distractors.first { it.id == id }.modelIndex
    private val copes by lazy { idx("copes_gray_treefrog") }
    private val eastern by lazy { idx("eastern_gray_treefrog") }

    @Test
    fun distractorVetoes() {
        val speech = dIdx("human_speech")
        // Speech at 0.65 outranks the frog at 0.6, so nothing is ranked; topDistractors holds only
        // the two nonzero distractors, highest first.
        val r = score(copes to 0.6f, speech to 0.65f, dIdx("wind") to 0.1f)
        assertEquals("Suppressed: Human speech detected", r.suppressedReason)
        assertTrue(r.candidates.isEmpty())
        assertEquals(listOf("Human speech", "Wind"), r.topDistractors.map { it.first })
        // A frog above the override threshold is not vetoed by speech.
        assertNull(score(copes to 0.75f, speech to 0.65f).suppressedReason)
        // Harmonic: bird * 1.2 beats the frog while the frog is under its ceiling.
        assertEquals("Suppressed: Bird song detected", score(copes to 0.5f, dIdx("bird_song") to 0.55f).suppressedReason)
        // Here bird times 1.2 is 0.72, still above the frog's 0.65, yet nothing is suppressed, so
        // a frog at 0.65 is no longer under its ceiling.
        assertNull(score(copes to 0.65f, dIdx("bird_song") to 0.6f).suppressedReason)
        // Environmental: rain at 0.75 vetoes a frog below 0.5 only.
        assertEquals("Suppressed: Rain detected", score(copes to 0.45f, dIdx("rain") to 0.75f).suppressedReason)
        val kept = score(copes to 0.55f, dIdx("rain") to 0.75f)
        assertNull(kept.suppressedReason)
        assertEquals("copes_gray_treefrog", kept.candidates.first().speciesId)
    }

    @Test
    fun geoPhenologyBadgesAndOrder() {
        // A zero floor and a large cap keep every catalog species in the result, so any species
        // can be looked up by its id.
        val all = spec.copy(runnerUpFloor = 0.0, maxCandidates = 99)
        fun run(state: String?, month: Int?) = score(*catalog.map { it.index to 0.5f }.toTypedArray(), state = state, month = month, sp = all)
            .candidates.associateBy { it.speciesId }
        // Every species gets 0.5, so each calibrated score is 0.5 times its geo factor: in NC in
        // July that is 1.0 in season, 0.8 in shoulder season, 0.5 out of season and 0.2 out of
        // range.
        val nc = run("NC", 7)
        val expected = listOf(
            "copes_gray_treefrog" to ("In season" to 0.5), "southern_toad" to ("Shoulder season" to 0.4),
            "spring_peeper" to ("Out of season" to 0.25), "pig_frog" to ("Out of range" to 0.1),
        )
        for ((id, e) in expected) {
            assertEquals(id, e.first, nc.getValue(id).geoBadge)
            assertEquals(id, e.second, nc.getValue(id).calibratedScore, 1e-6)
        }
        // associateBy keeps the ranked order of the candidates, so filtering its keys checks that
        // the four badges rank in the order listed.
        assertEquals(expected.map { it.first }, nc.keys.filter { k -> expected.any { it.first == k } })
        // Rare few-shot species fall further than core ones out of range.
        val va = run("VA", 7)
        // 0.025 is 0.5 times 0.05, a quarter of the bullfrog's 0.1.
        assertEquals(0.025, va.getValue("eastern_spadefoot").calibratedScore, 1e-6)
        assertEquals(0.1, va.getValue("american_bullfrog").calibratedScore, 1e-6)
        // December borders January (GA little grass frog calls 1..9).
        assertEquals("Shoulder season", run("GA", 12).getValue("little_grass_frog").geoBadge)
    }

    @Test
    fun rankingCapsFloorAndTiers() {
        val p = arrayOf(
            copes to 0.9f, idx("american_bullfrog") to 0.5f, idx("pig_frog") to 0.3f,
            idx("green_treefrog") to 0.25f, idx("barking_treefrog") to 0.1f,
        )
        val top = score(*p).candidates
        // The default spec keeps three: the green treefrog at 0.25 is above the 0.2 floor but
        // falls outside the cap.
        assertEquals(listOf("copes_gray_treefrog", "american_bullfrog", "pig_frog"), top.map { it.speciesId })
        // With no state, month, temperature or pulse rate given, the percentages follow the raw
        // probabilities: 0.9, 0.5 and 0.3 give 90, 50 and 30.
        assertEquals(listOf(90, 50, 30), top.map { it.strengthPercent })
        assertEquals(listOf("Strong match", "Possible match", "Weak match"), top.map { it.strengthLabel })
        assertEquals(listOf("strong", "possible", "weak"), top.map { it.strengthTier })
        // Without the cap the runner-up floor (0.2) still drops the barking treefrog.
        assertEquals(4, score(*p, sp = spec.copy(maxCandidates = 10)).candidates.size)
    }

    @Test
    fun grayTreefrogComplex() {
        fun run(tempF: Double, pulse: Double, p: Float = 0.9f) =
            score(copes to p, eastern to p, tempF = tempF, pulse = pulse)
        // 30 pulses/s at 10 °C: Cope's expects 20, Eastern 11.
        val cold = run(50.0, 30.0)
        assertEquals(listOf("copes_gray_treefrog", "eastern_gray_treefrog"), cold.candidates.map { it.speciesId })
        assertEquals(listOf(1.0, 0.54), cold.candidates.map { Math.round(it.calibratedScore * 100) / 100.0 })
        assertEquals(
            "Pulse rate 30.0 Hz at 10°C fits Cope's Gray Treefrog (expected 20 Hz) over Eastern Gray Treefrog (expected 11 Hz)",
            cold.grayTreefrogNote,
        )
        // The same rate at 30 °C (Cope's 64, Eastern 29) is an Eastern.
        val warm = run(86.0, 30.0)
        assertEquals("eastern_gray_treefrog", warm.candidates.first().speciesId)
        assertTrue(warm.grayTreefrogNote!!.contains("fits Eastern Gray Treefrog"))
        // Below the minimum confidence (0.3) no disambiguation happens.
        val weak = run(86.0, 30.0, 0.25f)
        assertNull(weak.grayTreefrogNote)
        // Both scores stay at the raw 0.25 because neither species is boosted or penalised.
        assertEquals(listOf(0.25, 0.25), weak.candidates.map { Math.round(it.calibratedScore * 100) / 100.0 })
    }

    @Test
    fun pulseRateEstimate() {
        // 2 s at 32 kHz with 44 pulses per second; the estimate must land within 1 Hz of 44.
        val rate = AcousticScorer.estimateGrayTreefrogPulseRateHz(trill(32_000, 2.0, 44.0), 32_000)!!
        assertEquals(44.0, rate, 1.0)
        // Silence, seeded Gaussian noise and an unpulsed 2400 Hz tone all lack a pulse train, so
        // each must give null instead of a rate.
        assertNull(AcousticScorer.estimateGrayTreefrogPulseRateHz(FloatArray(64_000), 32_000))
        val rnd = Random(7)
        val noise = FloatArray(64_000) { (0.2 * rnd.nextGaussian()).toFloat() }
        assertNull(AcousticScorer.estimateGrayTreefrogPulseRateHz(noise, 32_000))
        val tone = FloatArray(64_000) { (0.5 * sin(2 * PI * 2400 * it / 32_000)).toFloat() }
        assertNull(AcousticScorer.estimateGrayTreefrogPulseRateHz(tone, 32_000))
    }
}
