package com.tormenix.iera

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppVm(app: Application) : AndroidViewModel(app) {
    val prefs = Prefs(app)
    val stickers = mutableStateListOf<Sticker>()
    private val pinnedState = mutableStateOf<Msg?>(null)
    private val scheduledState = mutableStateOf<List<SchedMsg>>(emptyList())
    private val notifPrefsState = mutableStateOf<Api.NotifPrefs?>(null)

    /** The pinned message of the open chat, if any. */
    var pinned: Msg?
        get() = pinnedState.value
        set(value) { pinnedState.value = value }

    /** Pin a message in a chat. */
    fun pin(m: Msg) {
        viewModelScope.launch { pinRemote(m, this@AppVm) }
    }

    fun unpin() {
        // Does nothing when no chat is open.
        val cid = openConvId ?: return
        viewModelScope.launch { unpinRemote(cid, this@AppVm) }
    }

    /** Queue a message to be sent at [at]. */
    fun scheduleMessage(body: String, at: Long, done: (Boolean) -> Unit) {
        // With no open chat the callback still runs, reporting false, and nothing is scheduled.
        val cid = openConvId ?: return done(false)
        viewModelScope.launch { scheduleRemote(cid, body, at, done) }
    }

    /** Messages scheduled for later in the open chat. */
    var scheduled: List<SchedMsg>
        get() = scheduledState.value
        set(value) { scheduledState.value = value }

    fun loadScheduled() {
        val cid = openConvId ?: return
        // Any failure leaves the scheduled list empty rather than stale.
        viewModelScope.launch { scheduled = runCatching { Api.scheduled(cid) }.getOrDefault(emptyList()) }
    }

    fun cancelScheduled(id: String) {
        // Removed from the local list before the server call, so the row disappears at once.
        scheduled = scheduled.filter { it.id != id }
        viewModelScope.launch { cancelScheduledRemote(id) }
    }

    /** Report a message with a reason. */
    fun reportMessage(id: String, reason: String, done: (Boolean) -> Unit) {
        viewModelScope.launch { reportRemote(id, reason, done) }
    }

    /** Delete a message. */
    fun delete(m: Msg) {
        // Mark it deleted locally first, then ask the server.
        mapMsg(m.convId, m.id) { it.copy(body = null, attId = null, deleted = true) }
        viewModelScope.launch { deleteRemote(m) }
    }

    fun chooseBg(key: String) {
        setBg(key)
        prefs.setBg(key)
    }

    // Custom background: compress the image to a JPEG and store it as a local file.
    fun pickBgImage(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val b = compress(uri)
                // The timestamp gives each picked image its own file name.
                val f = File(getApplication<Application>().filesDir, "bg_${System.currentTimeMillis()}.jpg")
                f.writeBytes(b)
                // Applying the file is switched back to the main thread.
                withContext(Dispatchers.Main) { applyBgFile(f) }
            } catch (e: Exception) {
                setError(Str.t("could_not_use_that_image"))
            }
        }
    }

    /** Sound preference, persisted in prefs. */
    fun chooseSounds(v: Boolean) {
        setSounds(v)
        prefs.setSounds(v)
    }


    /** Notification preferences. */
    var notifPrefs: Api.NotifPrefs?
        get() = notifPrefsState.value
        set(value) { notifPrefsState.value = value }

    /** Load notification preferences from the server; failures are ignored. */
    fun loadNotifPrefs() {
        // The assignment happens only if the call returns, so a failure keeps the previous value.
        viewModelScope.launch { runCatching { notifPrefs = Api.notifPrefs() } }
    }

    fun saveNotifPrefs(p: Api.NotifPrefs) {
        // Shown at once; the server save follows.
        notifPrefs = p
        viewModelScope.launch { saveNotifPrefsRemote(p, this@AppVm) }
    }

    /** Pick a photo, upload it, and set it as the profile avatar. */
    fun pickAvatar(uri: Uri) {
        viewModelScope.launch {
            try {
                // Reading and preparing the image stays off the main thread.
                val bytes = withContext(Dispatchers.IO) {
                    avatarBytes(uri)
                }
                val url = Api.upload(bytes, "image/jpeg")
                me = Api.updateMe(avatar = url)
                prefs.setUserJson(userJson(me!!))
            } catch (e: ApiError) { setError(e.message) }
            catch (e: Exception) { setError(Str.t("could_not_use_that_photo")) }
        }
    }

    fun loadStickers() {
        viewModelScope.launch {
            // The list is replaced only after a successful fetch, so on an ApiError the stickers
            // already shown stay.
            try { val list = Api.stickers(); stickers.clear(); stickers.addAll(list) } catch (_: ApiError) {}
        }
    }

}
