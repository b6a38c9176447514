package com.tormenix.iera

import android.app.Application
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppVm(application: Application) : AndroidViewModel(application) {
    private var recStart = 0L
    private var recJob: Job? = null
    private var recFile: File? = null
    private var recorder: MediaRecorder? = null
    private var recWave = mutableListOf<Int>()

    private var player: MediaPlayer? = null

    fun startRecord(): Boolean {
        return try {
            val file = File(getApplication<Application>().cacheDir, "rec.m4a")
            recFile = file
            @Suppress("DEPRECATION")
            val r = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(32000)
                setAudioSamplingRate(16000)
                setOutputFile(file.absolutePath)
                prepare(); start()
            }
            recorder = r
            recStart = System.currentTimeMillis(); setRecording(true)
            recWave = mutableListOf()
            // The sampler holds r, not the field, and runs until stopRecord cancels it.
            recJob = viewModelScope.launch {
                while (true) {
                    delay(120)
                    // Reading amplitude from a stopped recorder may throw; that tick records 0
                    // instead.
                    val amp = try { r.maxAmplitude } catch (e: Exception) { 0 }
                    recWave.add(amp)
                }
            }
            true
        } catch (e: Exception) {
            setRecording(false); setError(Str.t("could_not_start_recording")); false
        }
    }
    fun stopRecord(send: Boolean) {
        setRecToggle(false)
        recJob?.cancel(); recJob = null
        // A second call finds recorder null and returns.
        val r = recorder ?: return
        recorder = null; setRecording(false)
        val dur = System.currentTimeMillis() - recStart
        // stop() throws if no audio was captured yet. The recorder is still released, and nothing
        // is sent.
        try { r.stop() } catch (e: Exception) { r.release(); return }
        r.release()
        val f = recFile ?: return
        // Recordings shorter than 700 ms, or cancelled ones, are dropped after the recorder is
        // released.
        if (!send || dur < 700) return
        viewModelScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { f.readBytes() }
                // At 32 kbps the audio is about 4000 bytes per second, so this limit is roughly
                // 350 s.
                if (bytes.size > 1_400_000) { setError(Str.t("voice_message_too_long")); return@launch }
                val url = Api.upload(bytes, "audio/mp4")
                sendMsg("voice", waveCsv(recWave, 24), url, dur)
            } catch (e: ApiError) { setError(e.message) }
        }
    }

    /** Downsample raw maxAmplitude samples to n bars (4-100) for the waveform render. */
    private fun waveCsv(samples: List<Int>, n: Int): String? {
        if (samples.isEmpty()) return null
        val out = ArrayList<Int>(n)
        for (i in 0 until n) {
            val s = samples.size * i / n
            // When there are fewer samples than bars, a bucket can come out empty; it is widened
            // to one sample. With 10 samples and 24 bars, bar 0 gets s=0 and e=0, so it reads
            // sample 0.
            val e = (samples.size * (i + 1) / n).coerceAtMost(samples.size); val end = if (e <= s) (s + 1).coerceAtMost(samples.size) else e
            var mx = 0; for (k in s until end) mx = maxOf(mx, samples[k])
            // sqrt curve makes quiet speech visible
            out.add(maxOf(4, (kotlin.math.sqrt(mx / 32767f) * 100).toInt().coerceAtMost(100)))
        }
        return out.joinToString(",")
    }
    fun cycleSpeed() {
        // Cycles 1x to 1.5x to 2x and back to 1x.
        setPlaySpeed(when { getPlaySpeed() < 1.5f -> 1.5f; getPlaySpeed() < 2f -> 2f; else -> 1f })
        player?.let { runCatching { it.playbackParams = it.playbackParams.setSpeed(getPlaySpeed()) } }
    }
    fun playPos(): Float { val p = player ?: return 0f
        return runCatching { p.currentPosition.toFloat() / p.duration }.getOrDefault(0f) }

    fun togglePlay(m: Msg) {
        // Tapping the message that is playing stops it instead of restarting.
        if (getPlayingId() == m.id) { stopPlay(); return }
        stopPlay()
        val url = m.mediaUrl ?: return
        try {
            val p = MediaPlayer()
            p.setDataSource(if (url.startsWith("http")) url else BASE + url)
            // Speed is applied once prepared. If that fails, playback still starts at normal
            // speed.
            p.setOnPreparedListener { runCatching { it.playbackParams = it.playbackParams.setSpeed(getPlaySpeed()) }; it.start() }
            p.setOnCompletionListener { stopPlay() }
            p.setOnErrorListener { _, _, _ -> stopPlay(); setError(Str.t("could_not_play_this_voice_message")); true }
            p.prepareAsync(); player = p; setPlayingId(m.id)
        } catch (e: Exception) { stopPlay(); setError(Str.t("could_not_play_this_voice_message")) }
    }
    private fun stopPlay() { player?.release(); player = null; setPlayingId(null) }

    fun sendFile(uri: Uri) {
        val cid = getOpenConvId() ?: return
        viewModelScope.launch {
            try {
                val resolver = getApplication<Application>().contentResolver
                // Display name from the provider; stays "file" if the lookup fails.
                var name: String? = "file"
                val bytes = withContext(Dispatchers.IO) { resolver.openInputStream(uri)?.use { it.readBytes() } }
                    ?: throw ApiError("read", Str.t("could_not_read_that_file"))
                if (bytes.size > 15_000_000) { setError(Str.t("file_too_big_max_15_mb")); return@launch }
                runCatching {
                    resolver.query(uri, null, null, null, null)?.use { c ->
                        val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (col >= 0 && c.moveToFirst()) name = c.getString(col)
                    }
                }
                val mime = resolver.getType(uri) ?: "application/octet-stream"
                val url = Api.upload(bytes, mime)
                // Re-selects the conversation captured before the upload.
                setOpenConvId(cid)
                sendMsg("file", name, url, 0L)
            } catch (e: ApiError) { setError(e.message) }
            catch (e: Exception) { setError(Str.t("could_not_send_that_file")) }
        }
    }

    // Location ----------------------------------------------------------------------
    fun sendLocation(lat: Double, lon: Double) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        val body = String.format(Locale.US, "%.6f,%.6f", lat, lon)
        sendMsg("location", body, null, 0L)
    }

    fun react(m: Msg, e: String) {
        val mine = m.reactions.firstOrNull { it.userId == getMe()?.id }?.emoji
        // Picking your current emoji again removes your reaction.
        val newEmoji = if (mine == e) null else e
        // The local list is updated before the server call.
        mapMsg(m.convId, m.id) { x -> applyReaction(newEmoji, this, x) }
        viewModelScope.launch { sendReaction(m, newEmoji) }
    }
}
