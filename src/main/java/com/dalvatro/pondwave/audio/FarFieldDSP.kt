/*
 * Cleans and levels mono float PCM in the range -1 to 1, and combines score vectors. Audio first
 * passes through cascaded biquad band-pass sections. It then goes through an STFT denoiser that
 * applies a per-bin Wiener-style gain and also reports a tonal prominence score from the same
 * spectrogram. applyFarFieldBoost runs that chain, measures levels, picks a normal or deep-vocal
 * gain mode, and applies a sliding-RMS gain with tanh soft clipping; the replay and dual-pass
 * helpers wrap it. Other functions merge probability vectors across passes and hops, and encode
 * samples as a 16-bit mono WAV.
 */
package com.dalvatro.pondwave.audio

import com.dalvatro.pondwave.model.FarFieldDSPSpec
import com.dalvatro.pondwave.model.SignalMetrics
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * Holds no state, so every function depends only on its arguments and the spec.
 */
object FarFieldDSP {

    // ── IIR ──────────────────────────────────────────────────────────────────

    fun biquadSosFilter(samples: FloatArray, sos: List<DoubleArray>): FloatArray {
        if (samples.isEmpty()) return FloatArray(0)
        var x = DoubleArray(samples.size) { samples[it].toDouble() }
        for (section in sos) {
            if (section.size < 6) continue
            val a0 = section[3]
            val b0 = section[0] / a0
            val b1 = section[1] / a0
            val b2 = section[2] / a0
            val a1 = section[4] / a0
            val a2 = section[5] / a0
            val out = DoubleArray(x.size)
            // Filter state starts at zero for each section on every call, so consecutive chunks of
            // one stream are filtered independently and each chunk starts with its own transient.
            var z1 = 0.0; var z2 = 0.0
            for (i in x.indices) {
                val xi = x[i]
                val yi = b0 * xi + z1
                z1 = b1 * xi - a1 * yi + z2
                z2 = b2 * xi - a2 * yi
                out[i] = yi
            }
            x = out
        }
        return FloatArray(x.size) { x[it].toFloat() }
    }

    fun applyWindCutBandpass(pcm: FloatArray, spec: FarFieldDSPSpec): FloatArray {
        if (pcm.isEmpty()) return FloatArray(0)
        // The high-pass cascade runs first and its output feeds the low-pass cascade, which
        // together form the wind-cut band.
        return biquadSosFilter(biquadSosFilter(pcm, spec.highpassSos), spec.lowpassSos)
    }

    fun applyVocalBandpass(pcm: FloatArray, spec: FarFieldDSPSpec): FloatArray {
        if (pcm.isEmpty()) return FloatArray(0)
        // An empty vocal cascade falls back to the wind-cut band, so callers always get some
        // band-pass.
        if (spec.vocalBandpassSos.isEmpty()) return applyWindCutBandpass(pcm, spec)
        return biquadSosFilter(pcm, spec.vocalBandpassSos)
    }

    // ── FFT primitives ───────────────────────────────────────────────────────

    /**
     * In-place Cooley-Tukey radix-2 FFT (forward if [inverse]=false, inverse otherwise).
     * [rev] is the precomputed bit-reversal permutation, [cosTbl]/[sinTbl] are twiddle tables.
     * Arrays [re] and [im] MUST have the same length as the FFT size.
     */
    private fun fftRadix2(
        re: DoubleArray, im: DoubleArray,
        inverse: Boolean,
        rev: IntArray, cosTbl: DoubleArray, sinTbl: DoubleArray
    ) {
        val n = re.size
        // Swapping only when r > i exchanges each bit-reversed pair once; swapping again would
        // undo it.
        for (i in 0 until n) {
            val r = rev[i]
            if (r > i) {
                val tr = re[i]; re[i] = re[r]; re[r] = tr
                val ti = im[i]; im[i] = im[r]; im[r] = ti
            }
        }
        // The tables hold sin of a positive angle, so the forward transform negates it to get the
        // usual negative exponent.
        val sign = if (inverse) 1.0 else -1.0
        var len = 2
        while (len <= n) {
            val half = len ushr 1
            // The tables cover n/2 angles, and step picks every step-th entry. For n = 8 and len =
            // 4, step is 2, so k = 0 and 1 use entries 0 and 2, the angles 0 and π/2.
            val step = n / len
            var i = 0
            while (i < n) {
                var tIdx = 0
                for (k in 0 until half) {
                    val c = cosTbl[tIdx]
                    val s = sinTbl[tIdx] * sign
                    tIdx += step
                    val u = i + k
                    val v = u + half
                    val vr = re[v]; val vi = im[v]
                    val tr = c * vr - s * vi
                    val ti = c * vi + s * vr
                    re[v] = re[u] - tr
                    im[v] = im[u] - ti
                    re[u] += tr
                    im[u] += ti
                }
                i += len
            }
            len = len shl 1
        }
        // Scaling by 1/n makes a forward transform followed by an inverse return the original
        // arrays.
        if (inverse) {
            val invN = 1.0 / n
            for (i in 0 until n) { re[i] *= invN; im[i] *= invN }
        }
    }

    // ── Tonal prominence ─────────────────────────────────────────────────────

    private fun percentileLinear(sorted: DoubleArray, pct: Double): Double {
        val m = sorted.size
        if (m == 0) return 0.0
        if (m == 1) return sorted[0]
        val rank = (pct / 100.0) * (m - 1)
        val lo = floor(rank).toInt(); val hi = ceil(rank).toInt().coerceAtMost(m - 1)
        val frac = rank - lo
        return sorted[lo] * (1.0 - frac) + sorted[hi] * frac
    }

    /**
     * Uses a half-open range [from, to) and sorts a copy, so the caller's array keeps its bin
     * order. An even length averages the two middle values.
     */
    private fun medianSlice(arr: DoubleArray, from: Int, to: Int): Double {
        val len = to - from
        if (len <= 0) return 0.0
        val tmp = arr.copyOfRange(from, to)
        tmp.sort()
        val half = len ushr 1
        return if (len and 1 == 1) tmp[half] else 0.5 * (tmp[half - 1] + tmp[half])
    }

    private fun computeTonalProminenceFromPower(
        power: FloatArray, nFrames: Int, nBins: Int,
        sampleRate: Int, nFft: Int,
        loHz: Double, hiHz: Double
    ): Double {
        if (nFrames <= 0 || nBins <= 0) return 0.0
        // For example, with sampleRate 32000 and nFft 1024, binHz is 31.25, so a 500–4000 Hz band
        // maps to bins 16 through 128. i0 stays at least 1 to skip DC, and i1 is capped at the
        // Nyquist bin.
        val binHz = sampleRate.toDouble() / nFft
        val i0 = maxOf(1, ceil(loHz / binHz).toInt())
        val i1 = minOf(nFft ushr 1, floor(hiHz / binHz).toInt())
        if (i1 <= i0) return 0.0
        val span = i1 - i0
        // The scan below needs six bins of margin on each side, so bands of 13 bins or fewer give
        // no score.
        if (span + 1 <= 13) return 0.0
        val bandPow = DoubleArray(span + 1)
        val col = DoubleArray(nFrames)
        // Each bin's level is its 90th-percentile power over all frames, so a tone that persists
        // through much of the clip scores high even if it is absent in some frames.
        for (p in 0..span) {
            val bin = i0 + p
            for (f in 0 until nFrames) col[f] = power[f * nBins + bin].toDouble()
            col.sort()
            bandPow[p] = percentileLinear(col, 90.0)
        }
        var prom = 0.0
        val last = span - 5
        for (j in 6 until last) {
            // The left neighbourhood is relative bins j-24 to j-7 and the right is j+6 to j+24,
            // both clipped to the band. The five-bin gap on each side keeps the peak's own leakage
            // out of its noise estimate.
            val nl0 = maxOf(0, j - 24); val nl1 = maxOf(nl0 + 1, j - 6)
            val nr0 = minOf(span, j + 6); val nr1 = minOf(span + 1, j + 25)
            val nL = medianSlice(bandPow, nl0, nl1)
            val nR = medianSlice(bandPow, nr0, nr1)
            // Taking the larger median compares the peak against the louder side.
            val noise = maxOf(nL, nR)
            val s = bandPow[j]
            // The result is the highest peak-to-neighbourhood ratio in dB, or 0 when no bin beats
            // its neighbourhood or all bins are near silent.
            if (s > 1e-16) {
                val dB = 10.0 * log10((s + 1e-18) / (noise + 1e-18))
                if (dB > prom) prom = dB
            }
        }
        return prom
    }

    // ── Denoise (STFT + per-bin minimum-statistics noise floor + Wiener) ────

    private fun denoiseStationaryCore(
        pcm: FloatArray, spec: FarFieldDSPSpec
    ): Pair<FloatArray, Double> {
        if (pcm.isEmpty()) return Pair(FloatArray(0), 0.0)
        val nFft = spec.denoiseNFft
        val hop = spec.denoiseHop
        val percentile = spec.denoisePercentile
        val oversub = spec.denoiseOversubtraction
        val minGainLin = spec.denoiseMinGainLinear
        val normFloor = spec.denoiseNormFloor.toFloat()

        val n = pcm.size
        // The input is returned unchanged, with prominence 0, when it is shorter than one frame,
        // the FFT size is not a positive power of two, or hop is not positive.
        if (n < nFft || nFft <= 0 || (nFft and (nFft - 1)) != 0 || hop <= 0) {
            return Pair(pcm.copyOf(), 0.0)
        }

        val log2n = round(ln(nFft.toDouble()) / ln(2.0)).toInt()
        val rev = IntArray(nFft) { i ->
            var x = i; var r2 = 0
            repeat(log2n) { r2 = (r2 shl 1) or (x and 1); x = x ushr 1 }
            r2
        }
        // Half-circle tables are enough because fftRadix2 never indexes past n/2.
        val cosTbl = DoubleArray(nFft ushr 1) { i -> cos(2.0 * PI * i / nFft) }
        val sinTbl = DoubleArray(nFft ushr 1) { i -> sin(2.0 * PI * i / nFft) }

        val nBins = (nFft ushr 1) + 1
        // Samples after the last full frame belong to no frame. With n = 10000, nFft = 1024 and
        // hop = 256, there are 36 frames reaching sample 9983, so samples 9984 to 9999 get no
        // overlap-add weight and fall back at the final loop.
        val nFrames = (n - nFft) / hop + 1
        // Dividing by nFft-1 gives a symmetric Hann window, zero at both ends.
        val denom = maxOf(1, nFft - 1).toDouble()
        val window = FloatArray(nFft) { i ->
            (0.5 - 0.5 * cos(2.0 * PI * i / denom)).toFloat()
        }
        val windowSq = FloatArray(nFft) { i -> window[i] * window[i] }

        // These are row-major frame-by-bin arrays that keep only the non-negative frequencies,
        // because the input is real.
        val sRe = FloatArray(nFrames * nBins)
        val sIm = FloatArray(nFrames * nBins)
        val sPw = FloatArray(nFrames * nBins)
        val fRe = DoubleArray(nFft); val fIm = DoubleArray(nFft)

        for (t in 0 until nFrames) {
            val base = t * hop
            for (i in 0 until nFft) {
                fRe[i] = (pcm[base + i] * window[i]).toDouble(); fIm[i] = 0.0
            }
            fftRadix2(fRe, fIm, false, rev, cosTbl, sinTbl)
            for (k in 0 until nBins) {
                val re = fRe[k].toFloat(); val im = fIm[k].toFloat()
                sRe[t * nBins + k] = re; sIm[t * nBins + k] = im
                sPw[t * nBins + k] = re * re + im * im
            }
        }

        val sr = spec.sampleRate
        val loHz = spec.tonalBandLoHz; val hiHz = spec.tonalBandHiHz
        // Prominence is measured on the raw power before any gain is applied, and is returned
        // alongside the denoised audio.
        val prom = computeTonalProminenceFromPower(sPw, nFrames, nBins, sr, nFft, loHz, hiHz)

        val gain = FloatArray(nFrames * nBins)
        val column = DoubleArray(nFrames)
        // wien is a power gain whose square root becomes the amplitude gain, so squaring the
        // minimum keeps the amplitude gain at or above minGainLin.
        val varGain = minGainLin * minGainLin
        for (k in 0 until nBins) {
            for (t in 0 until nFrames) column[t] = sPw[t * nBins + k].toDouble()
            column.sort()
            // Each bin gets one noise estimate for the whole clip, a percentile of its power over
            // time, which assumes the noise is stationary.
            val noiseVar = percentileLinear(column, percentile) * oversub
            for (t in 0 until nFrames) {
                val idx = t * nBins + k
                val p = sPw[idx].toDouble()
                // For example, noiseVar 0.5 and power 2 give 0.75, an amplitude gain of about
                // 0.866. Power below noiseVar gives a negative value, which is clamped to varGain.
                val wien = maxOf(varGain, minOf(1.0, 1.0 - noiseVar / (p + 1e-12)))
                gain[idx] = sqrt(wien).toFloat()
            }
        }

        // A 0.25/0.5/0.25 smoothing across time reads from a copy, so each frame uses unsmoothed
        // neighbours. The first and last frames stay unsmoothed.
        if (nFrames >= 3) {
            val gCopy = gain.copyOf()
            for (t in 1 until nFrames - 1) {
                val pb = (t - 1) * nBins; val cb = t * nBins; val nb = (t + 1) * nBins
                for (k in 0 until nBins) {
                    gain[cb + k] = 0.25f * gCopy[pb + k] + 0.5f * gCopy[cb + k] + 0.25f * gCopy[nb + k]
                }
            }
        }

        val outRe = FloatArray(n); val norm = FloatArray(n)
        for (t in 0 until nFrames) {
            val base = t * nBins
            // The DC and Nyquist bins are forced to have zero imaginary part.
            fRe[0] = (sRe[base] * gain[base]).toDouble(); fIm[0] = 0.0
            val nyquistIdx = base + nBins - 1
            fRe[nBins - 1] = (sRe[nyquistIdx] * gain[nyquistIdx]).toDouble(); fIm[nBins - 1] = 0.0
            // The upper half is filled with conjugates of the lower bins, so the inverse transform
            // is real and its imaginary output can be ignored.
            for (k in 1 until nBins - 1) {
                val idx = base + k; val g = gain[idx]
                val vr = (sRe[idx] * g).toDouble(); val vi = (sIm[idx] * g).toDouble()
                fRe[k] = vr; fIm[k] = vi
                val mir = nFft - k; fRe[mir] = vr; fIm[mir] = -vi
            }
            fftRadix2(fRe, fIm, true, rev, cosTbl, sinTbl)
            val off = t * hop
            // The inverse frame is windowed again and overlap-added, and norm sums the squared
            // windows used to undo that weighting.
            for (i in 0 until nFft) {
                outRe[off + i] += fRe[i].toFloat() * window[i]
                norm[off + i] += windowSq[i]
            }
        }

        val minGainF = minGainLin.toFloat()
        for (i in 0 until n) {
            val w = norm[i]
            // Where the summed window weight is below the floor, such as at the clip ends or in
            // uncovered tail samples, the input scaled by the minimum gain is used instead. All
            // outputs are clamped to ±1.
            val y = if (w > normFloor) outRe[i] / w else pcm[i] * minGainF
            val yc = if (y > 1f) 1f else if (y < -1f) -1f else y
            outRe[i] = yc
        }
        return Pair(outRe, prom)
    }

    /**
     * Discards the prominence score and returns only the denoised audio.
     */
    fun applyMinimumStatisticsDenoise(pcm: FloatArray, spec: FarFieldDSPSpec): FloatArray =
        denoiseStationaryCore(pcm, spec).first

    // ── Signal metrics ───────────────────────────────────────────────────────

    /**
     * Adaptive metrics — proportional dynamic floor (15th percentile guard).
     * `snrDb` here is an adaptive estimate (P95 window level vs the P15 guard).
     */
    fun computeSignalMetrics(
        pcm: FloatArray, sampleRate: Int = 32000,
        appliedGainDb: Double = 0.0, farFieldActive: Boolean = false
    ): SignalMetrics {
        if (pcm.isEmpty()) return SignalMetrics()
        var energy = 0.0; var peakLin = 0.0
        for (s in pcm) { val d = s.toDouble(); energy += d * d; val a = abs(d); if (a > peakLin) peakLin = a }
        val meanE = energy / pcm.size
        // Levels are in dBFS with full scale at 1.0, and 1e-12 keeps silence finite.
        val rmsDbfs = 20.0 * log10(sqrt(meanE + 1e-12))
        val peakDbfs = 20.0 * log10(peakLin + 1e-12)
        val crestDb = maxOf(0.0, peakDbfs - rmsDbfs)

        // Windows are 100 ms long, 3200 samples at 32000 Hz, and a trailing partial window is
        // dropped. Input shorter than one window becomes a single window of its own length.
        val win = maxOf(1, minOf(pcm.size, sampleRate / 10))
        val nWin = maxOf(1, pcm.size / win)
        val wrms = DoubleArray(nWin)
        for (wi in 0 until nWin) {
            var e = 0.0; val base = wi * win
            for (i in 0 until win) { val s = pcm[base + i].toDouble(); e += s * s }
            wrms[wi] = 20.0 * log10(sqrt(e / win + 1e-12))
        }
        val sortedW = wrms.sortedArray()
        val noiseFloor = sortedPercentile(sortedW, 15.0)
        val signalPeak = sortedPercentile(sortedW, 95.0)
        val snrDb = maxOf(0.0, signalPeak - noiseFloor)
        // A window counts as active when it is more than 6 dB above the noise percentile, and the
        // gate never drops below -58 dBFS.
        val gateDb = maxOf(noiseFloor + 6.0, -58.0)
        var above = 0
        for (wi in 0 until nWin) if (wrms[wi] > gateDb) above++
        val density = above.toDouble() / nWin
        // Tier 1 covers sparse or very quiet audio. For example, density 0.5 with a -40 dB peak
        // gives tier 2.
        val qc = if (density <= 0.30 || signalPeak < -50.0) 1 else if (density <= 0.68) 2 else 3
        return SignalMetrics(
            rmsDbfs   = round(rmsDbfs   * 100.0) / 100.0,
            peakDbfs  = round(peakDbfs  * 100.0) / 100.0,
            crestDb   = round(crestDb   * 100.0) / 100.0,
            snrDb     = round(snrDb     * 100.0) / 100.0,
            dutyCycle = round(density   * 1000.0) / 1000.0,
            usgsChorusIndex = qc,
            appliedGainDb  = appliedGainDb,
            farFieldActive = farFieldActive
        )
    }

    private fun sortedPercentile(sorted: DoubleArray, pct: Double): Double {
        // Truncates the rank instead of interpolating. For 10 values at 15%, 1.35 becomes index 1.
        // Callers here always pass at least one value.
        val i = minOf(sorted.size - 1, maxOf(0, (pct / 100.0 * (sorted.size - 1)).toInt()))
        return sorted[i]
    }

    // ── Far-field boost pipeline ─────────────────────────────────────────────

    fun applyFarFieldBoost(
        pcm: FloatArray, spec: FarFieldDSPSpec
    ): Pair<FloatArray, SignalMetrics> {
        if (pcm.isEmpty()) return Pair(FloatArray(0), SignalMetrics())
        // The first pass always uses the wind-cut band. Its prominence score decides the mode and
        // is kept even when the vocal pass replaces the audio.
        val bandpassed = applyWindCutBandpass(pcm, spec)
        var (denoised, prom) = denoiseStationaryCore(bandpassed, spec)
        var base = computeSignalMetrics(denoised, spec.sampleRate)

        // Deep-vocal mode is chosen when the denoised audio is still quiet but has a distinct
        // tone.
        val deepVocal = base.rmsDbfs < spec.deepVocalTriggerRmsDbfs &&
            prom >= spec.tonalProminenceMinDb
        var maxGainDb: Double
        val targetRms: Double
        if (deepVocal) {
            // The vocal pass restarts from the original pcm, not the wind-cut output.
            val bandVoc = applyVocalBandpass(pcm, spec)
            denoised = denoiseStationaryCore(bandVoc, spec).first
            base = computeSignalMetrics(denoised, spec.sampleRate)
            maxGainDb = spec.deepVocalMaxGainDb; targetRms = spec.deepVocalTargetRmsDbfs
        } else {
            maxGainDb = spec.maxGainDb; targetRms = spec.targetRmsDbfs
        }
        val promRounded = round(prom * 100.0) / 100.0

        // Audio below the gate floor is returned denoised but without gain.
        if (base.rmsDbfs < spec.noiseGateFloorDbfs) {
            return Pair(denoised, base.copy(appliedGainDb = 0.0, farFieldActive = false,
                tonalProminenceDb = promRounded, ultraFaintVocalActive = deepVocal))
        }

        // In normal mode the gain is capped at 6 dB for flat, low-SNR audio or for quiet,
        // non-tonal audio with SNR below 6 dB.
        if (!deepVocal && (base.snrDb < 3.0 && base.crestDb < spec.crestMinDb ||
                (base.rmsDbfs < spec.deepVocalTriggerRmsDbfs && prom < spec.tonalProminenceMinDb && base.snrDb < 6.0))) {
            maxGainDb = minOf(maxGainDb, 6.0)
        }

        // These convert dB to linear amplitude. For example, 20 dB becomes 10 and -20 dBFS becomes
        // 0.1.
        val safeMaxLin = 10.0.pow(maxGainDb / 20.0)
        val targetLin = 10.0.pow(targetRms / 20.0)
        val gateLin = 10.0.pow(spec.noiseGateFloorDbfs / 20.0)
        val drive = spec.softKneeDrive
        // Dividing by tanh(drive) maps a full-scale input of 1 back to 1.
        val driveNorm = tanh(drive)
        val n = denoised.size
        // Prefix sums of squared samples give the energy of any range in constant time for the
        // per-sample window below.
        val prefix = DoubleArray(n + 1)
        for (i in 0 until n) { val v = denoised[i].toDouble(); prefix[i + 1] = prefix[i] + v * v }
        // A centred window of 200 ms, clipped at the clip edges; at 32000 Hz it spans 3200 samples
        // on each side.
        val winMax = maxOf(1, minOf(n, spec.sampleRate / 5))
        val halfPast = winMax / 2
        // In deep-vocal mode the gain divides by the larger of the local RMS and this whole-clip
        // RMS, so quiet gaps are not lifted above what the clip level allows.
        val deepFile = sqrt(prefix[n] / maxOf(1, n) + 1e-12)
        var totalLinGain = 0.0; var qualifyingWindows = 0
        val outF = FloatArray(n)
        for (i in 0 until n) {
            val lo = maxOf(0, i - halfPast); val hi = minOf(n, i + (winMax - halfPast))
            val rmsWin = sqrt((prefix[hi] - prefix[lo]) / maxOf(1, hi - lo) + 1e-12)
            // Gain is never below 1 and never above the cap. With a target of 0.1 and a local RMS
            // of 0.01, the raw gain of 10 is then capped. In normal mode, windows at or below the
            // gate get unity gain.
            val g = if (deepVocal)
                minOf(safeMaxLin, maxOf(1.0, targetLin / maxOf(rmsWin, deepFile)))
            else
                if (rmsWin > gateLin) minOf(safeMaxLin, maxOf(1.0, targetLin / rmsWin)) else 1.0
            totalLinGain += g
            if (g >= 2.0) qualifyingWindows++
            val vAmp = denoised[i] * g
            outF[i] = (tanh(vAmp * drive) / driveNorm).toFloat()
        }
        // The reported gain is the mean linear gain over all samples, in dB. farFieldActive needs
        // at least a quarter of samples gained by 2× (about 6 dB) or more.
        val meanGain = totalLinGain / maxOf(1, n)
        val appliedDb = round(20.0 * log10(meanGain + 1e-12) * 100.0) / 100.0
        return Pair(outF, base.copy(
            appliedGainDb = appliedDb,
            farFieldActive = qualifyingWindows >= n * 0.25,
            tonalProminenceDb = promRounded,
            ultraFaintVocalActive = deepVocal))
    }

    fun applyReplayClarityBoost(pcm: FloatArray, spec: FarFieldDSPSpec): FloatArray {
        val n = pcm.size
        if (n == 0) return FloatArray(0)
        val (x, met) = applyFarFieldBoost(pcm, spec)
        val limit = spec.replayLimiterCeiling.toFloat()
        var peakLin = 0.0f
        var energy = 0.0
        for (v in x) { val a = abs(v); if (a > peakLin) peakLin = a; val d = v.toDouble(); energy += d * d }
        val meanEnergy = energy / maxOf(1, x.size)
        // Skip the extra boost when the capped, non-vocal path was taken on a flat, noisy signal
        val skip = !met.ultraFaintVocalActive && met.appliedGainDb <= 6.01 &&
            met.snrDb < 3.0 && met.crestDb < spec.crestMinDb
        val outF = FloatArray(x.size)
        // met.rmsDbfs is the level measured before gain. The second stage applies one whole-clip
        // gain of at most 4× (about 12 dB), then tanh scaled by the limit, so the output stays
        // within ±limit.
        if (met.rmsDbfs >= spec.noiseGateFloorDbfs && peakLin > 1e-4f && !skip) {
            val targetLin = 10.0.pow(spec.replayTargetRmsDbfs / 20.0)
            val lin = minOf(4.0, targetLin / maxOf(sqrt(meanEnergy + 1e-12), 1e-5))
            for (i in x.indices) {
                val r = (tanh(x[i] * lin) * limit.toDouble()).toFloat()
                outF[i] = if (r > limit) limit else if (r < -limit) -limit else r
            }
        } else {
            // When the extra boost is skipped, samples are only hard-clipped to the ceiling.
            for (i in x.indices) { val c = x[i]; outF[i] = if (c > limit) limit else if (c < -limit) -limit else c }
        }
        return outF
    }

    fun prepareDualPassWindows(
        pcm: FloatArray, spec: FarFieldDSPSpec
    ): Triple<FloatArray, FloatArray, SignalMetrics> {
        val win = spec.windowSamples
        // The window has a fixed length, so shorter input is zero-padded and longer input keeps
        // only its first win samples.
        val nat = FloatArray(win)
        System.arraycopy(pcm, 0, nat, 0, minOf(win, pcm.size))
        val (far, met) = applyFarFieldBoost(nat, spec)
        return Triple(nat, far, met)
    }

    fun fuseDualPassProbabilities(
        natural: FloatArray, far: FloatArray,
        spec: FarFieldDSPSpec, numFrogs: Int = 51
    ): FloatArray {
        val n = minOf(natural.size, far.size)
        val w = spec.farPassWeight.toFloat()
        val fused = FloatArray(n)
        for (i in 0 until n) {
            // Only the first numFrogs entries of the far pass are weighted before the per-entry
            // maximum. Output length is the shorter of the two inputs.
            val farVal = if (i < numFrogs) far[i] * w else far[i]
            fused[i] = maxOf(natural[i], farVal)
        }
        return fused
    }

    fun accumulateTemporalHops(
        hopProbs: List<FloatArray>, spec: FarFieldDSPSpec, numFrogs: Int = 51
    ): FloatArray {
        // With no hops, the result is 201 zeros; otherwise output length comes from the first hop.
        if (hopProbs.isEmpty()) return FloatArray(201)
        if (hopProbs.size == 1) return hopProbs[0].copyOf()
        val n = hopProbs[0].size
        val out = FloatArray(n)
        for (i in 0 until n) {
            val column = FloatArray(hopProbs.size) { hopProbs[it][i] }
            var maxV = 0f
            var spikeCount = 0
            for (v in column) {
                if (v > maxV) maxV = v
                if (v >= spec.temporalFloor) spikeCount++
            }
            // Entries from numFrogs onward just take the maximum across hops.
            if (i >= numFrogs) { out[i] = maxV; continue }
            // A weak peak seen in at least temporalMinHits hops is replaced by the mean of its top
            // hits plus a bonus, capped. For example, with minHits 2, floor 0.25 and values 0.1,
            // 0.3 and 0.35, the result is 0.325 plus the bonus.
            if (maxV < spec.temporalSubThreshold) {
                if (spikeCount >= spec.temporalMinHits) {
                    column.sort()
                    var topSum = 0.0
                    for (j in column.size - spec.temporalMinHits until column.size) topSum += column[j].toDouble()
                    val meanTop = topSum / spec.temporalMinHits
                    out[i] = minOf(spec.temporalMaxScore, meanTop + spec.temporalCoherenceBonus).toFloat()
                } else if (hopProbs.size >= 3 && spikeCount == 1) {
                    out[i] = maxV * 0.72f
                } else {
                    out[i] = maxV
                }
            } else {
                out[i] = maxV
            }
        }
        return out
    }

    fun encodeWavPcm16(samples: FloatArray, sampleRate: Int = 32000): ByteArray {
        val byteRate = sampleRate * 2
        val dataLen = samples.size * 2
        // Builds the 44-byte RIFF header: a 16-byte fmt chunk, format 1 (PCM), one channel, block
        // align 2 and 16 bits per sample.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF size counts everything after this field: the remaining 36 header bytes plus the
        // data.
        header.putInt(36 + dataLen)
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16); header.putShort(1); header.putShort(1)
        header.putInt(sampleRate); header.putInt(byteRate)
        header.putShort(2); header.putShort(16)
        header.put("data".toByteArray(Charsets.US_ASCII)); header.putInt(dataLen)
        val stream = ByteArrayOutputStream(44 + dataLen)
        stream.write(header.array())
        val data = ByteBuffer.allocate(dataLen).order(ByteOrder.LITTLE_ENDIAN)
        for (v in samples) {
            val clipped = if (v > 1f) 1f else if (v < -1f) -1f else v
            // Asymmetric scaling maps -1 to -32768 and 1 to 32767, and toInt truncates toward
            // zero.
            val valInt = (clipped * if (clipped < 0f) 32768f else 32767f).toInt()
            data.putShort(valInt.coerceIn(-32768, 32767).toShort())
        }
        stream.write(data.array())
        return stream.toByteArray()
    }
}
