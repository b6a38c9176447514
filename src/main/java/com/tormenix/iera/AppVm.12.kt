package com.tormenix.iera

import android.app.Application
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppVm(app: Application) : AndroidViewModel(app) {
    lateinit var prefs: Prefs
        private set
    private lateinit var realtime: Realtime
    val stickers = mutableStateListOf<Sticker>()

    /**
     * SoundPool.Builder exists only from API 21; older devices fall back to the constructor on the
     * notification stream. Either way, at most four sounds play at once.
     */
    private val soundPool = (if (Build.VERSION.SDK_INT >= 21) SoundPool.Builder().setMaxStreams(4).build() else SoundPool(4, AudioManager.STREAM_NOTIFICATION, 0)).also { pool ->
        pool.load(getApplication<android.app.Application>(), R.raw.pop_msg, 1)
        pool.load(getApplication<android.app.Application>(), R.raw.pop_send, 1)
    }
    private var player: MediaPlayer? = null

    // ---------- stickers ----------

    fun addSticker(bs: ByteArray, mime: String, animated: Boolean, done: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                // The 60-sticker cap is checked before uploading so a full tray wastes no upload.
                // Throwing ApiError sends it to the same catch, which reports it and calls
                // done(false).
                if (stickers.size >= 60) throw ApiError("tray_full", Str.t("your_sticker_tray_is_full_60_delete_one_firs"))
                val url = Api.upload(bs, mime, "sticker")
                Api.addSticker(url, animated)
                // Reload from the server rather than appending locally.
                loadStickers()
                done(true)
            } catch (e: ApiError) { setError(e.message); done(false) }
        }
    }

    fun deleteSticker(s: Sticker) {
        // Removed locally before the request runs, so the tray updates at once.
        stickers.remove(s)
        viewModelScope.launch {
            deleteStickerRequest(s)
        }
    }

    fun sendSticker(url: String) = sendMsg("sticker", null, url, 0)
    fun saveStickerFromChat(m: Msg) {
        val src = m.mediaUrl ?: return
        viewModelScope.launch { saveStickerFromChatRequest(src, this@AppVm) }
    }

    // ---------- name ----------
    fun saveName(n: String) {
        viewModelScope.launch {
            try { val u = Api.updateMe(n.trim()); me = u; prefs.setUserJson(userJson(me!!)) } catch (e: ApiError) { setError(e.message) }
        }
    }

    override fun onCleared() {
        realtime.stop(); soundPool.release(); player?.release()
    }
}
