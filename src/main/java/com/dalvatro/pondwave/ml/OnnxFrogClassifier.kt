/*
 * Runs an ONNX audio model over PCM recordings and turns its per-window outputs into a scored
 * species result plus signal metrics. The model is copied from assets into app storage on first
 * use, and a single session is opened and shared under a lock; predictWindow feeds fixed
 * 160,000-sample windows through it. analyzePcm splits the recording with
 * extractOverlappingWindowStarts and scores each window, twice in far-field mode with the two
 * results fused. It then accumulates across hops, estimates a pulse rate and passes everything to
 * AcousticScorer. After close, loading, prediction and analysis throw CancellationException.
 */
package com.dalvatro.pondwave.ml

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import android.content.Context
import com.dalvatro.pondwave.audio.AcousticScorer
import com.dalvatro.pondwave.audio.FarFieldDSP
import com.dalvatro.pondwave.model.DistractorEntry
import com.dalvatro.pondwave.model.FarFieldDSPSpec
import com.dalvatro.pondwave.model.FrogSpecies
import com.dalvatro.pondwave.model.ScoringResult
import com.dalvatro.pondwave.model.ScoringSpec
import com.dalvatro.pondwave.model.SignalMetrics
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.FloatBuffer
import java.util.concurrent.CancellationException
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class OnnxFrogClassifier(
    private val context: Context
) {
    /**
     * Read and written only while holding sessionLock; a non-null session means loading has
     * finished.
     */
    private var env: OrtEnvironment? = null
    private var session: OrtSession? = null
    private val sessionLock = Any()

    /**
     * Volatile so analyzePcm can check it between windows without taking the lock.
     */
    @Volatile
    private var closed: Boolean = false

    @Throws(OrtException::class, IOException::class)
    fun ensureLoaded() {
        // Concurrent first calls load only once; predictWindow calls this while already holding
        // the same lock, which works because JVM monitors are reentrant.
        synchronized(sessionLock) {
            if (closed) throw CancellationException("OnnxFrogClassifier closed")
            if (this.session != null) return

            val env = OrtEnvironment.getEnvironment()
            val modelName = "pondwave_se51_fp16.onnx"
            val modelFile = File(context.filesDir, modelName)

            // The session is built from a file path, so the asset must be on disk; a missing file,
            // or one under 10,000,000 bytes, is overwritten with a fresh copy.
            if (!modelFile.exists() || modelFile.length() < 10_000_000L) {
                context.assets.open("models/$modelName").use { input ->
                    FileOutputStream(modelFile).use { output ->
                        input.copyTo(output)
                    }
                }
            }

            val opts = OrtSession.SessionOptions()
            opts.setIntraOpNumThreads(4)
            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT)

            // Any failure to register XNNPACK is swallowed, and the session is then created with
            // the options set above.
            try {
                opts.addXnnpack(mapOf("intra_op_num_threads" to "4"))
            } catch (_: Throwable) {
            }

            // If createSession throws, session stays null and the next call repeats the whole
            // load. The options are released either way; the session keeps what it needs.
            try {
                session = env.createSession(modelFile.absolutePath, opts)
            } finally {
                opts.close()
            }
            this.env = env
        }
    }

    /**
     * Scores a single window of 160,000 samples (shorter input is zero-padded, longer input truncated).
     * Returns the first row of the model's "predictions" output.
     */
    @Throws(OrtException::class, IOException::class)
    fun predictWindow(window160k: FloatArray): FloatArray {
        val targetSamples = 160_000
        // An array of exactly 160,000 samples is wrapped as is rather than copied, so the tensor
        // reads the caller's array directly.
        val inputSamples = if (window160k.size == targetSamples) {
            window160k
        } else {
            FloatArray(targetSamples).also { out ->
                System.arraycopy(window160k, 0, out, 0, min(targetSamples, window160k.size))
            }
        }

        val shape = longArrayOf(1, targetSamples.toLong())

        synchronized(sessionLock) {
            if (closed) throw CancellationException("OnnxFrogClassifier closed")
            ensureLoaded()
            val env = this.env ?: throw CancellationException("OnnxFrogClassifier closed")
            val session = this.session ?: throw CancellationException("OnnxFrogClassifier closed")

            OnnxTensor.createTensor(env, FloatBuffer.wrap(inputSamples), shape).use { input ->
                session.run(
                    mapOf("input" to input),
                    setOf("predictions")
                ).use { result ->
                    @Suppress("UNCHECKED_CAST")
                    val probs2d = result[0].value as Array<FloatArray>
                    // Copied because the result and its arrays are closed when the use block
                    // exits.
                    return probs2d[0].copyOf()
                }
            }
        }
    }

    @Throws(OrtException::class, IOException::class)
    fun analyzePcm(
        pcm: FloatArray,
        dspSpec: FarFieldDSPSpec,
        scoringSpec: ScoringSpec,
        catalog: List<FrogSpecies>,
        distractors: List<DistractorEntry>,
        state: String?,
        month: Int?,
        tempF: Double?,
        farField: Boolean,
        checkActive: () -> Unit = {}
    ): Pair<ScoringResult, SignalMetrics> {
        if (closed) throw CancellationException("OnnxFrogClassifier closed")
        // checkActive is a caller hook run before each model call; anything it throws aborts the
        // analysis.
        checkActive()

        val windowSamples = dspSpec.windowSamples
        val hopSamples = dspSpec.hopSamples
        val windows = mutableListOf<FloatArray>()

        // A recording no longer than one window becomes a single window, and predictWindow
        // zero-pads it.
        if (pcm.size <= windowSamples) {
            windows.add(pcm)
        } else {
            val starts = extractOverlappingWindowStarts(
                sampleCount = pcm.size,
                windowSamples = windowSamples,
                hopSamples = hopSamples
            )
            for (start in starts) {
                windows.add(pcm.copyOfRange(start, start + windowSamples))
            }
        }

        val rawPreds = mutableListOf<FloatArray>()
        // Starts as whole-recording metrics and is replaced by per-window metrics below.
        var bestSignalMetrics = FarFieldDSP.computeSignalMetrics(pcm, dspSpec.sampleRate)
        var bestFfbScore = -1.0
        var bestFfFloat: FloatArray? = null

        for (window in windows) {
            if (closed) throw CancellationException("OnnxFrogClassifier closed")
            checkActive()
            val dual = FarFieldDSP.prepareDualPassWindows(window, dspSpec)
            val rawProbs = predictWindow(dual.first)

            if (farField) {
                if (closed) throw CancellationException("OnnxFrogClassifier closed")
                checkActive()
                val ffbProbs = predictWindow(dual.second)
                val currentFfbScore = (dual.third.tonalProminenceDb +
                    max(0.0, dual.third.snrDb))

                // Keeps the window with the highest prominence plus non-negative SNR, e.g. 6 dB
                // and -3 dB gives 6.0, while 5 dB and 2 dB gives 7.0 and wins. The first window is
                // always taken because bestFfFloat is still null.
                if (bestFfFloat == null || currentFfbScore > bestFfbScore) {
                    bestFfbScore = currentFfbScore
                    bestSignalMetrics = dual.third
                    bestFfFloat = dual.second
                }

                val mixed = FarFieldDSP.fuseDualPassProbabilities(
                    natural = rawProbs,
                    far = ffbProbs,
                    spec = dspSpec
                )
                rawPreds.add(mixed)
            } else {
                rawPreds.add(rawProbs)
                // Uses >= so a later window with equal SNR replaces the earlier one; the first
                // comparison is against the whole-recording metrics.
                if (dual.third.snrDb >= bestSignalMetrics.snrDb) {
                    bestSignalMetrics = dual.third
                }
            }
        }

        // rawPreds holds one vector per window, in window order.
        val accumulated = FarFieldDSP.accumulateTemporalHops(rawPreds, dspSpec)

        // Pulse rate comes from the raw PCM first; in far-field mode it falls back to the
        // best boosted window, then to a far-field boost of the whole recording.
        val gtfPulseRateHz: Double? = run {
            AcousticScorer.estimateGrayTreefrogPulseRateHz(pcm, dspSpec.sampleRate)
                ?: if (farField) {
                    (if (bestFfFloat != null) {
                        AcousticScorer.estimateGrayTreefrogPulseRateHz(bestFfFloat, dspSpec.sampleRate)
                    } else {
                        null
                    }) ?: run {
                        // Only reached when both the raw and best-window estimates return null;
                        // this boosts the entire recording.
                        val ffbFloat = FarFieldDSP.applyFarFieldBoost(pcm, dspSpec).first
                        AcousticScorer.estimateGrayTreefrogPulseRateHz(ffbFloat, dspSpec.sampleRate)
                    }
                } else {
                    null
                }
        }

        val result = AcousticScorer.scorePredictions(
            probs = accumulated,
            state = state,
            month = month,
            tempF = tempF,
            pulseRateHz = gtfPulseRateHz,
            catalog = catalog,
            distractors = distractors,
            spec = scoringSpec
        )
        // The second value holds the best window's metrics, or the whole-recording metrics when no
        // window replaced them.
        return Pair(result, bestSignalMetrics)
    }

    fun close() {
        synchronized(sessionLock) {
            // Set before the session is closed, so any thread that later takes the lock throws
            // instead of reloading.
            closed = true
            try {
                session?.close()
            } catch (_: Throwable) {
            }
            session = null
        }
    }

    companion object {
        /**
         * Example: 500 samples, window 100, hop 50 yields starts 0 to 400 in steps of 50, nine in
         * all. That exceeds 6, so indices floor(i*8/5) = 0,1,3,4,6,8 select 0,50,150,200,300,400.
         */
        fun extractOverlappingWindowStarts(
            sampleCount: Int,
            windowSamples: Int,
            hopSamples: Int,
            maxWindows: Int = 6
        ): List<Int> {
            // Short input always gets the single start 0.
            if (sampleCount <= windowSamples) return listOf(0)

            val starts = mutableListOf<Int>()
            var start = 0
            while (start + windowSamples <= sampleCount) {
                starts.add(start)
                start += hopSamples
            }

            // Adds a start aligned to the end when the hops stop short. For example, 520 samples
            // give loop starts up to 400, plus 420.
            val tailStart = sampleCount - windowSamples
            if (starts.isEmpty() || starts.last() < tailStart) {
                starts.add(tailStart)
            }

            // Thinning always keeps both the first and last candidate.
            if (starts.size > maxWindows) {
                val lastIdx = starts.size - 1
                // Pick maxWindows starts spread evenly across all candidates
                return (0 until maxWindows).map { i ->
                    starts[min(lastIdx, max(0, floor((i * lastIdx).toDouble() / (maxWindows - 1)).toInt()))]
                }
            }
            return starts
        }
    }
}
