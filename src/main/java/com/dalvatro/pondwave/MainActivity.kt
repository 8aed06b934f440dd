/*
 * The app's start: loads the specs and saved logs, owns the UI state and the real helpers
 * (classifier, API client, log store), records the microphone, imports WAV media and wires every
 * screen callback to them. The state changes themselves live in the extension files next to it.
 */
package com.dalvatro.pondwave

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.dalvatro.pondwave.audio.FarFieldDSP
import com.dalvatro.pondwave.audio.PreRollRingBuffer
import com.dalvatro.pondwave.data.ApiHttpException
import com.dalvatro.pondwave.data.OfflineLogStore
import com.dalvatro.pondwave.data.PondWaveApiClient
import com.dalvatro.pondwave.ml.OnnxFrogClassifier
import com.dalvatro.pondwave.model.DistractorEntry
import com.dalvatro.pondwave.model.FarFieldDSPSpec
import com.dalvatro.pondwave.model.LocalFrogLog
import com.dalvatro.pondwave.model.ScoringSpec
import com.dalvatro.pondwave.model.SpecParser
import com.dalvatro.pondwave.ui.PondWaveScreenContent
import com.dalvatro.pondwave.ui.PondWaveTheme
import com.dalvatro.pondwave.ui.PondWaveUiState
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private companion object {
        /**
         * Capture and decode rate in Hz. Recordings and imported WAVs (after resampling) are at
         * this rate, and the spectrum bands below are computed against it.
         */
        const val SR = 32_000
        /**
         * Positions in this list are the activeTab indices, so reordering it changes which tab a
         * stored index selects.
         */
        val TAB_TITLES = listOf("Sound ID", "Explore", "My Logs", "Community")
    }

    /**
     * Replaced as a whole through copy rather than mutated, so Compose recomposes each time the
     * value is reassigned.
     */
    val uiState = mutableStateOf(PondWaveUiState())
    /**
     * Bumped by every new analysis. A running classifier compares it with its own generation and
     * throws once a newer one has started.
     */
    val analysisGen = AtomicLong(0)
    lateinit var logStore: OfflineLogStore
    lateinit var apiClient: PondWaveApiClient
    lateinit var classifier: OnnxFrogClassifier

    private lateinit var dspSpec: FarFieldDSPSpec
    private lateinit var scoringSpec: ScoringSpec
    private var distractors: List<DistractorEntry> = emptyList()
    /**
     * Read lazily because getSharedPreferences needs the context that is attached only after
     * construction. The stored device token is read from here for uploads and squad feeds.
     */
    private val prefs by lazy { getSharedPreferences("pondwave", MODE_PRIVATE) }
    /**
     * Set by the photo picker and shared with the screen content as observable state.
     */
    private val pendingPhotoUri = mutableStateOf<Uri?>(null)
    /**
     * Fed by the capture thread with every chunk. toggleRecord snapshots it so a clip can begin
     * before the record press.
     */
    private val preRoll = PreRollRingBuffer()
    private var player: MediaPlayer? = null
    /**
     * Set by runOfflineInference to the PCM it analyses. It is replayed by playLastRecording and
     * written as the clip of the next saved log.
     */
    private var lastRecording: FloatArray? = null

    // Microphone capture: one thread runs while recording or while pre-roll is armed.
    @Volatile private var capturing = false
    /**
     * Read by the capture thread on every chunk to decide whether the chunk also goes into
     * recorded. It is volatile so a change made on the main thread is seen there.
     */
    @Volatile private var recording = false
    private var captureThread: Thread? = null
    /**
     * Ring-buffer contents taken when recording started. They are placed ahead of the recorded
     * chunks when recording stops.
     */
    private var preRollPcm = FloatArray(0)
    /**
     * Written by the capture thread and drained on the main thread, so every access locks on the
     * list itself.
     */
    private val recorded = ArrayList<FloatArray>()
    /** Ids of queued logs a refresh is sending; touched on the main thread only. */
    private val sendingLogIds = HashSet<String>()

    /**
     * Specs and saved logs are loaded before setContent, so the first composition already has a
     * catalog and a log list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fun asset(name: String) = assets.open(name).bufferedReader().use { it.readText() }
        val catalog = SpecParser.parseCatalog(asset("species_catalog.json"))
        distractors = SpecParser.parseDistractors(asset("distractors.json"))
        dspSpec = SpecParser.parseDspSpec(asset("dsp_spec.json"))
        scoringSpec = SpecParser.parseScoringSpec(asset("scoring_spec.json"))
        logStore = OfflineLogStore(File(filesDir, "frog_logs.json"))
        apiClient = PondWaveApiClient(getString(resources.getIdentifier("api_base_url", "string", packageName)))
        classifier = OnnxFrogClassifier(this)
        uiState.value = uiState.value.copy(catalog = catalog, localLogs = logStore.loadAll())
        // Asks at once for the runtime permissions this OS version needs. Recording and location
        // lookups still check hasPermission before use, since a grant may be pending or refused.
        requestPermissions(requiredRuntimePermissions(Build.VERSION.SDK_INT).toTypedArray(), 1)

        setContent {
            val state = uiState.value
            // The chosen document goes straight to importUri. A cancelled pick yields null and is
            // ignored.
            val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                if (uri != null) importUri(uri)
            }
            val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                if (uri != null) pendingPhotoUri.value = uri
            }
            // The theme supplies a palette that changes with red-light mode, and the bar and
            // content colours below come from it.
            PondWaveTheme(state.redLightMode) { palette ->
                Scaffold(
                    containerColor = palette.background,
                    bottomBar = {
                        TabRow(selectedTabIndex = state.activeTab, containerColor = palette.card, contentColor = palette.accent) {
                            TAB_TITLES.forEachIndexed { i, title ->
                                Tab(
                                    selected = state.activeTab == i,
                                    onClick = { update { it.copy(activeTab = i) } },
                                    text = { Text(title) },
                                )
                            }
                        }
                    },
                ) { padding ->
                    PondWaveScreenContent(
                        padding = padding,
                        state = state,
                        palette = palette,
                        mediaPicker = mediaPicker,
                        photoPicker = photoPicker,
                        context = this@MainActivity,
                        pendingPhotoUri = pendingPhotoUri,
                        onToggleRedLight = { update { it.copy(redLightMode = !it.redLightMode) } },
                        onSelectState = { s -> update { it.copy(selectedState = s) }; refreshNetworkData() },
                        onTempChange = { t -> update { it.copy(tempF = t) } },
                        onToggleAimMode = {
                            update {
                                // Only the label and the flag change here. startCapture reads the
                                // flag when it opens the microphone, so a capture already running
                                // keeps its source.
                                val aim = !it.longRangeAim
                                it.copy(longRangeAim = aim, sourceLabel = if (aim) "Pixel UNPROCESSED · Long-Range Aim" else "Pixel MIC · 360° Chorus")
                            }
                        },
                        onTogglePreRoll = ::togglePreRoll,
                        onToggleRecord = ::toggleRecord,
                        onToggleReplayBoost = { update { it.copy(replayBoosted = !it.replayBoosted) } },
                        onPlayLastRecording = ::playLastRecording,
                        onPlayReferenceAsset = ::playReferenceAsset,
                        onSaveLog = ::saveLog,
                        onPlayLocalLog = ::playLocalLog,
                        onUploadExistingLog = { log, vis -> thread { uploadLog(log, vis) } },
                        onUnpublishLog = ::unpublishLog,
                        onCreateSquad = { name, observer ->
                            thread {
                                // runCatching turns any network or server error into null, and
                                // applySquadResult receives that null.
                                val res = runCatching { apiClient.createSquad(name, observer) }.getOrNull()
                                runOnUiThread { applySquadResult(res, prefs) }
                            }
                        },
                        onJoinSquad = { code, observer ->
                            thread {
                                // The code is trimmed and upper-cased before sending, so codes
                                // typed with spaces or lowercase letters are sent in one form.
                                val res = runCatching { apiClient.joinSquad(code.trim().uppercase(), observer) }.getOrNull()
                                runOnUiThread { applySquadResult(res, prefs) }
                            }
                        },
                        onPlayRemoteClip = { url -> lifecycleScope.launch(Dispatchers.IO) { playRemoteClip(url) } },
                    )
                }
            }
        }
        // Handles a share or view intent that launched the activity. Later intents arrive through
        // onNewIntent.
        handleIncoming(intent)
        refreshNetworkData()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncoming(intent)
    }

    override fun onDestroy() {
        // Clearing the flags ends the capture loop after its current blocking read returns. That
        // thread then stops and releases its AudioRecord.
        capturing = false
        recording = false
        player?.release()
        player = null
        classifier.close()
        super.onDestroy()
    }

    /**
     * Each read-modify-write runs on the calling thread. The background work in this class posts
     * its updates through runOnUiThread.
     */
    private inline fun update(f: (PondWaveUiState) -> PondWaveUiState) {
        uiState.value = f(uiState.value)
    }

    private fun status(text: String) = update { it.copy(statusText = text) }

    // ── Inference and network ────────────────────────────────────────────────

    fun runOfflineInference(pcm: FloatArray, month: Int?) {
        // The generation is taken before the worker starts. Once another call bumps the counter,
        // this analysis throws at its next callback check.
        val gen = analysisGen.incrementAndGet()
        // State is snapshotted here, so changes made while the worker runs do not alter this
        // analysis's inputs.
        val s = uiState.value
        lastRecording = pcm
        status("Analyzing…")
        thread {
            try {
                val (res, metrics) = classifier.analyzePcm(
                    pcm, dspSpec, scoringSpec, s.catalog, distractors, s.selectedState, month,
                    s.tempF.toDouble(), s.longRangeAim,
                ) { if (analysisGen.get() != gen) throw CancellationException("superseded") }
                // Both result handlers receive the generation, so they can tell which analysis the
                // result belongs to.
                runOnUiThread { applyOfflineResult(gen, res, metrics) }
            } catch (t: Throwable) {
                // Catching Throwable means both model failures and the superseded cancellation end
                // on the main thread instead of killing the worker.
                runOnUiThread { showOfflineError(gen, t) }
            }
        }
    }

    /**
     * Sends queued logs first. It then fetches forecast, public sightings, squad feed and latest
     * version one after another on the same thread, and applies them in one main-thread update.
     */
    fun refreshNetworkData() {
        val st = uiState.value.selectedState
        val token = prefs.getString("device_token", null)
        // HashSet.add returns false for an id already being sent. Example: if refreshes A and B
        // both see log L pending, A adds L and sends it, while B's add fails and B leaves L alone.
        val pendingIds = uiState.value.localLogs.filter { it.pendingSyncVisibility != null && sendingLogIds.add(it.id) }.map { it.id }
        thread {
            pendingIds.forEach { id ->
                // Sent as it stands now, and only while still pending.
                uiState.value.localLogs.firstOrNull { it.id == id && it.pendingSyncVisibility != null }
                    ?.let { uploadLog(it, it.pendingSyncVisibility!!) }
                // The id is released whether the upload ran, failed or was skipped, so a later
                // refresh can try again.
                runOnUiThread { sendingLogIds.remove(id) }
            }
            val forecast = runCatching { apiClient.fetchForecast(st) }.getOrNull()
            val pub = runCatching { apiClient.fetchPublicSightings(st) }.getOrNull()
            // The squad feed is fetched only when a device token is stored; otherwise squad stays
            // null.
            val squad = token?.let { runCatching { apiClient.fetchSquadFeed(it) }.getOrNull() }
            // Only a version strictly newer than the installed one is passed on. An equal, older
            // or failed lookup becomes null.
            val upd = runCatching { apiClient.fetchLatestVersion() }.getOrNull()
                ?.takeIf { isNewerVersion(it.first, BuildConfig.VERSION_NAME) }
            // If public sightings fail, the list already shown is kept rather than cleared.
            runOnUiThread { applyNetworkData(st, squad, forecast, pub ?: uiState.value.publicLogs, upd) }
        }
    }

    private fun isNewerVersion(latest: String, current: String): Boolean {
        // Strips leading v characters, splits on dots and keeps each part's leading digits. So
        // "v1.10.0" gives [1, 10, 0] and "2.0-beta" gives [2, 0]; a part with no leading digit
        // counts as 0.
        fun parts(v: String) = v.trimStart('v').split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val a = parts(latest)
        val b = parts(current)
        // Missing parts count as 0, so "1.2" equals "1.2.0". Comparison is numeric: [1, 10] beats
        // [1, 9] on the second part.
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    /** Runs on a background thread; the result handlers run on the main thread. */
    private fun uploadLog(entry: LocalFrogLog, visibility: String) {
        try {
            // A clip is attached only when the log names one; the name is resolved under filesDir.
            val clip = entry.clipFileName?.let { File(filesDir, it) }
            val id = apiClient.uploadLog(entry, visibility, prefs.getString("device_token", null), clip)
            runOnUiThread { uploadLogSucceeded(entry, id, visibility) }
        } catch (e: ApiHttpException) {
            // Permanent client errors mark the log as rejected. Other HTTP errors keep it queued
            // with its visibility for a later refresh.
            runOnUiThread { if (e.isPermanentClientError) uploadLogRejected(entry, e) else uploadLogQueued(entry, e, visibility) }
        } catch (t: Throwable) {
            // Any other failure, such as no connection, takes the offline path with the requested
            // visibility.
            runOnUiThread { uploadLogOffline(entry, t, visibility) }
        }
    }

    private fun unpublishLog(entry: LocalFrogLog) {
        // A log never published (only queued) is withdrawn locally.
        val id = entry.publishedId ?: return unpublishLogSucceeded(entry)
        // Only logs with a server id reach the network. On failure the failure handler runs and
        // the success handler does not.
        thread {
            try {
                apiClient.unpublish(id)
                runOnUiThread { unpublishLogSucceeded(entry) }
            } catch (t: Throwable) {
                runOnUiThread { unpublishLogFailed(t) }
            }
        }
    }

    // ── Recording ────────────────────────────────────────────────────────────

    private fun hasPermission(p: String) = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    private fun toggleRecord() {
        // Stopping joins the pre-roll snapshot and every recorded chunk into one buffer in capture
        // order. Example: 64,000 pre-roll samples plus three 3,200-sample chunks give 73,600
        // samples.
        if (recording) {
            recording = false
            // Holding the lock stops the capture thread from adding a chunk between the size sum
            // and the copy.
            val pcm = synchronized(recorded) {
                val out = FloatArray(preRollPcm.size + recorded.sumOf { it.size })
                preRollPcm.copyInto(out)
                var pos = preRollPcm.size
                recorded.forEach { it.copyInto(out, pos); pos += it.size }
                recorded.clear()
                out
            }
            update { it.copy(isRecording = false) }
            // The microphone stays open while pre-roll is armed, so the ring buffer keeps filling
            // between recordings.
            if (!uiState.value.preRollArmed) capturing = false
            runOfflineInference(pcm, LocalDate.now().monthValue)
            return
        }
        // The snapshot is taken at the press, so the clip holds what the ring buffer had then,
        // followed by everything read afterwards.
        preRollPcm = if (uiState.value.preRollArmed) preRoll.snapshot() else FloatArray(0)
        synchronized(recorded) { recorded.clear() }
        // Set before the capture thread starts, so its first read goes into the clip.
        recording = true
        // If the microphone cannot start, the flag is cleared again so no chunk is collected and
        // the UI state is left untouched.
        if (!startCapture()) { recording = false; return }
        update { it.copy(isRecording = true, statusText = "Listening…") }
    }

    private fun togglePreRoll() {
        val armed = !uiState.value.preRollArmed
        // Arming needs a running capture thread. If it cannot start, the toggle state is left
        // unchanged.
        if (armed && !startCapture()) return
        if (armed) preRoll.active = true else {
            // Disarming empties the ring buffer, and stops capture only when no recording still
            // needs it.
            preRoll.zeroAndRelease()
            if (!recording) capturing = false
        }
        update { it.copy(preRollArmed = armed, preRollSeconds = preRoll.filledSeconds()) }
    }

    /** Starts the capture thread if it is not running; false when the microphone can't be used. */
    private fun startCapture(): Boolean {
        // One capture thread serves both pre-roll and recording, so a second caller just reuses
        // it.
        if (capturing) return true
        // Waits up to 500 ms for an earlier thread that may still be stopping and releasing its
        // AudioRecord before a new one is opened.
        captureThread?.join(500)
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2)
            status("Microphone permission needed.")
            return false
        }
        // Long-range aim opens the unprocessed source; otherwise the regular microphone source is
        // used.
        val source = if (uiState.value.longRangeAim) MediaRecorder.AudioSource.UNPROCESSED else MediaRecorder.AudioSource.MIC
        val minBuf = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        val rec = try {
            // The buffer is the larger of the platform minimum and SR * 4 / 5 = 25,600 samples,
            // which is 0.8 s at 32 kHz.
            AudioRecord(source, SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, maxOf(minBuf, SR * 4 / 5))
        } catch (t: Throwable) {
            null
        }
        // A constructor exception and an uninitialised record both mean no microphone. A created
        // record is released before returning false.
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            rec?.release()
            status("Microphone unavailable.")
            return false
        }
        rec.startRecording()
        capturing = true
        captureThread = thread {
            // Reads are 3,200 samples, so each loop pass handles 100 ms at 32 kHz.
            val buf = FloatArray(SR / 10)
            while (capturing) {
                val n = rec.read(buf, 0, buf.size, AudioRecord.READ_BLOCKING)
                // A negative count is an AudioRecord error code and ends the loop.
                if (n < 0) break
                if (n == 0) { Thread.sleep(10); continue }
                // Copied because buf is overwritten by the next read, while the chunk lives on in
                // the ring buffer and the recording.
                val chunk = buf.copyOf(n)
                preRoll.push(chunk)
                if (recording) synchronized(recorded) { recorded.add(chunk) }
                val column = spectrumColumn(chunk)
                runOnUiThread {
                    // Keeps the last 100 columns, which is about 10 s at one column per 100 ms
                    // chunk.
                    update { it.copy(spectrogramColumns = (it.spectrogramColumns + column).takeLast(100), preRollSeconds = preRoll.filledSeconds()) }
                }
            }
            // Reset here as well, so that after the loop exits, including on a read error, the
            // next startCapture opens a fresh record.
            capturing = false
            rec.stop()
            rec.release()
        }
        return true
    }

    /** 32 band levels (0..1) from 0 to 8 kHz, lowest first, for SpectrogramCanvas. */
    private fun spectrumColumn(x: FloatArray): FloatArray {
        // Only the first 512 samples of a chunk (16 ms at 32 kHz) enter the transform.
        val n = minOf(x.size, 512)
        // Band b is a single DFT bin at (b + 0.5) × 250 Hz, so band 0 sits at 125 Hz and band 31
        // at 7,875 Hz.
        return FloatArray(32) { b ->
            val w = 2 * PI * ((b + 0.5) * 8000.0 / 32) / SR
            var re = 0.0
            var im = 0.0
            for (k in 0 until n) { re += x[k] * cos(w * k); im -= x[k] * sin(w * k) }
            // Scaling by 2/n gives sine amplitude, so a full-scale sine reads about 0 dB, and the
            // 1e-9 floor keeps log10 defined on silence. The next line maps −90 dB to 0 and −10 dB
            // to 1.
            val db = 20 * log10(sqrt(re * re + im * im) * 2 / n + 1e-9)
            ((db + 90) / 80).toFloat().coerceIn(0f, 1f)
        }
    }

    // ── Import ───────────────────────────────────────────────────────────────

    private fun handleIncoming(i: Intent?) {
        if (i == null) return
        @Suppress("DEPRECATION")
        val stream = i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // The stream extra, the first clipData item, the intent data and the action are all handed
        // to resolveIncomingMediaUri. A null result imports nothing.
        val clip = i.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
        resolveIncomingMediaUri(i.action, stream, clip, i.data)?.let(::importUri)
    }

    private fun importUri(uri: Uri) {
        status("Importing…")
        thread {
            try {
                // A null stream from the resolver becomes an IOException, so it reaches the same
                // failure handler.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("cannot open $uri")
                val pcm = decodeWav(bytes)
                runOnUiThread { analyzeSharedUriInference(pcm, null) }
            } catch (t: Throwable) {
                runOnUiThread { showImportFailure(t) }
            }
        }
    }

    /** PCM 16-bit WAV (any rate, any channel count) → 32 kHz mono float. */
    private fun decodeWav(b: ByteArray): FloatArray {
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        // Checks the RIFF and WAVE tags. A shorter or different file fails here with
        // IllegalArgumentException.
        require(b.size >= 12 && String(b, 0, 4, Charsets.US_ASCII) == "RIFF" && String(b, 8, 4, Charsets.US_ASCII) == "WAVE") { "not a WAV file" }
        var pos = 12
        var format = 0; var channels = 0; var rate = 0; var bits = 0
        // Walks the chunks from byte 12. Each chunk has a 4-byte id and a 4-byte little-endian
        // length, and a pad byte follows an odd-length body.
        while (pos + 8 <= b.size) {
            val id = String(b, pos, 4, Charsets.US_ASCII)
            val len = bb.getInt(pos + 4)
            val body = pos + 8
            // Reads the format tag, channel count, sample rate and bits per sample at their
            // standard fmt offsets. Byte rate and block align are skipped.
            if (id == "fmt " && body + 16 <= b.size) {
                format = bb.getShort(body).toInt() and 0xFFFF
                channels = bb.getShort(body + 2).toInt()
                rate = bb.getInt(body + 4)
                bits = bb.getShort(body + 14).toInt()
            } else if (id == "data") {
                // Format 1 is plain PCM and 0xFFFE is WAVE_FORMAT_EXTENSIBLE. A data chunk that
                // comes before any fmt chunk leaves format at 0 and fails here.
                require((format == 1 || format == 0xFFFE) && bits == 16 && channels > 0 && rate > 0) { "only PCM 16-bit WAV is supported" }
                // A negative length, or one running past the end of the file, falls back to the
                // rest of the file.
                val size = if (len < 0 || len > b.size - body) b.size - body else len
                // Trailing bytes that do not fill a whole frame are dropped.
                val frames = size / (2 * channels)
                val mono = FloatArray(frames) { f ->
                    var sum = 0f
                    // Channels are averaged, and dividing by 32768 maps 16-bit samples to −1..1.
                    for (c in 0 until channels) sum += bb.getShort(body + 2 * (f * channels + c)) / 32768f
                    sum / channels
                }
                if (rate == SR) return mono
                // Resamples by linear interpolation. Example: 441 frames at 44,100 Hz give 320
                // samples, and output sample 1 reads position 1.378, 37.8% of the way from mono[1]
                // to mono[2].
                val outLen = (frames.toLong() * SR / rate).toInt()
                return FloatArray(outLen) { i ->
                    val x = i.toDouble() * rate / SR
                    val j = x.toInt()
                    val a = mono[j]
                    // The last frame has no right neighbour, so it is repeated.
                    val next = if (j + 1 < frames) mono[j + 1] else a
                    a + (next - a) * (x - j).toFloat()
                }
            }
            // A negative length cannot be stepped over, so the walk stops.
            if (len < 0) break
            pos = body + len + (len and 1)
        }
        // Reached when the walk ends without finding a data chunk.
        throw IllegalArgumentException("WAV has no data chunk")
    }

    // ── Playback ─────────────────────────────────────────────────────────────

    fun playFile(file: File) {
        // Only one player is kept, so starting a clip releases whichever was playing.
        player?.release()
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setDataSource(file.absolutePath)
            // The identity check stops an older player that finishes late from clearing a newer
            // one.
            mp.setOnCompletionListener { it.release(); if (player === it) player = null }
            mp.prepare()
            mp.start()
        } catch (t: Throwable) {
            mp.release()
            player = null
            status("Playback failed: ${t.message}")
        }
    }

    private fun playLastRecording() {
        val pcm = lastRecording ?: return status("No recording yet.")
        // The boost applies only to this replay; lastRecording itself is left unprocessed.
        val out = if (uiState.value.replayBoosted) FarFieldDSP.applyReplayClarityBoost(pcm, dspSpec) else pcm
        // One fixed cache file is overwritten on every replay.
        val file = File(cacheDir, "last_recording.wav")
        file.writeBytes(FarFieldDSP.encodeWavPcm16(out))
        playFile(file)
    }

    private fun playReferenceAsset(path: String) {
        try {
            // Cached by file name alone, so two asset paths that end in the same name share one
            // cached file.
            val file = File(cacheDir, "ref_" + path.substringAfterLast('/'))
            // Copied only once; later plays reuse the cached file.
            if (!file.exists()) assets.open(path).use { input -> file.outputStream().use { input.copyTo(it) } }
            playFile(file)
        } catch (t: Throwable) {
            status("Reference clip unavailable.")
        }
    }

    private fun playLocalLog(log: LocalFrogLog) {
        // A saved clip plays when its file exists; otherwise the species' first reference
        // vocalization plays.
        val clip = log.clipFileName?.let { File(filesDir, it) }?.takeIf { it.exists() }
        if (clip != null) return playFile(clip)
        val ref = uiState.value.catalog.firstOrNull { it.id == log.speciesId }?.vocalizations?.firstOrNull()
        if (ref != null) playReferenceAsset(ref.audioPath) else status("No clip for ${log.commonName}.")
    }

    // ── Save log ─────────────────────────────────────────────────────────────

    private fun saveLog(notes: String, rating: Int, photo: Uri?, speciesId: String) {
        val s = uiState.value
        val cand = s.candidates.firstOrNull { it.speciesId == speciesId }
        val sp = s.catalog.firstOrNull { it.id == speciesId }
        val id = UUID.randomUUID().toString()
        // Each log saves the most recently analysed PCM, if any, as clip_<id>.wav in filesDir.
        val clipName = lastRecording?.let { pcm ->
            "clip_$id.wav".also { File(filesDir, it).writeBytes(FarFieldDSP.encodeWavPcm16(pcm)) }
        }
        // A failed photo copy is swallowed, and the log is saved without a photo.
        val photoName = photo?.let { uri ->
            runCatching {
                "photo_$id.jpg".also { name ->
                    contentResolver.openInputStream(uri)!!.use { input -> File(filesDir, name).outputStream().use { input.copyTo(it) } }
                }
            }.getOrNull()
        }
        val loc = lastKnownLocation()
        // Names come from the candidate, then the catalog, then the raw id. A species with no
        // candidate gets 0% and "Manual", and a missing location is stored as 0.0, 0.0.
        val log = LocalFrogLog(
            id = id,
            speciesId = speciesId,
            commonName = cand?.commonName ?: sp?.commonName ?: speciesId,
            scientificName = cand?.scientificName ?: sp?.scientificName ?: "",
            strengthPercent = cand?.strengthPercent ?: 0,
            strengthLabel = cand?.strengthLabel ?: "Manual",
            lat = loc?.latitude ?: 0.0,
            lon = loc?.longitude ?: 0.0,
            state = s.selectedState,
            notes = notes,
            usgsChorusIndex = rating.coerceIn(1, 3),
            tempF = s.tempF.toDouble(),
            farFieldUsed = s.longRangeAim,
            createdAtMs = System.currentTimeMillis(),
            clipFileName = clipName,
            photoFileName = photoName,
        )
        // The whole list is written on each save, and that same list then becomes the new state.
        val updated = s.localLogs + log
        logStore.saveAll(updated)
        uiState.value = s.copy(localLogs = updated, statusText = "Saved ${log.commonName} to My Logs.")
    }

    private fun lastKnownLocation(): Location? {
        // Without coarse location permission the log gets no position.
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) return null
        val lm = getSystemService(LocationManager::class.java) ?: return null
        // Asks each enabled provider for its cached fix, skips providers that throw, and keeps the
        // fix with the newest timestamp.
        return lm.getProviders(true)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }
}
