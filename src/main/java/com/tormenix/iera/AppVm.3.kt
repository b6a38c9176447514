package com.tormenix.iera

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppVm(application: Application) : AndroidViewModel(application) {
    lateinit var prefs: Prefs; private set
    private lateinit var rt: Realtime
    val stickers: SnapshotStateList<Sticker> = mutableStateListOf()

    var playSpeed by mutableStateOf(1f)

    // ── Auth ─────────────────────────────────────────────────────────────

    // Start the realtime connection and reload the signed-in user; an
    // "unauthorized" answer logs out.
    private fun startSession() {
        // Without a token nothing starts, including the refresh and push registration below.
        rt.start(Api.token ?: return)
        viewModelScope.launch {
            try {
                me = Api.me()
                prefs.userJson = userJson(me!!)
            } catch (e: ApiError) {
                if (e.code == "unauthorized") logout()
            }
            // Runs after the user reload succeeds or fails with an ApiError; any other exception
            // skips the outbox steps.
            restoreOutbox()
            flushOutbox()
        }
        // These run at once and do not wait for the launched block above.
        refresh()
        registerPush()
    }

    private fun registerPush() {
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    val t = if (task.isSuccessful) task.result else null
                    if (t != null) {
                        prefs.fcmToken = t
                        // Register with the server now that we have a valid token.
                        viewModelScope.launch { runCatching { Api.registerPushToken(t) } }
                    }
                }
        } catch (_: Exception) {}
    }

    // Convert a User object to the JSON string kept in prefs.
    private fun userJson(u: User) = JSONObject()
        .put("id", u.id).put("display_name", u.name)
        .put("avatar_url", u.avatar ?: JSONObject.NULL)
        .put("has_password", u.hasPassword).toString()

    // Combine a country code and a locally typed number into "+<cc><local>",
    // keeping digits only and dropping all leading zeros of the local part.
    // Null when the country code is empty or the local part has fewer than
    // 6 digits.
    private fun fullPhone(cc: String, local: String): String? {
        val cleanCc    = cc.filter(Char::isDigit)
        // Example: cc "+20", local "010 1234 5678" gives "+201012345678".
        val cleanLocal = local.filter(Char::isDigit).trimStart('0')
        if (cleanCc.isEmpty() || cleanLocal.length < 6) return null
        return "+$cleanCc$cleanLocal"
    }

    fun runChatSearch(q: String) {                     // in-chat search, server-side
        chatSearch = q
        // The query is stored even with no open conversation; it just isn't searched.
        val cid = openConvId ?: return
        if (q.isBlank()) { chatSearchHits = emptyList(); return }
        viewModelScope.launch {
            // Hits are shown oldest first; a failed request keeps the previous hits.
            runCatching { chatSearchHits = Api.searchMessages(cid, q).sortedBy { it.createdAt } }
        }
    }

    // ── Market ───────────────────────────────────────────────────────────

    fun marketPost(title: String, descr: String, price: Long?, gov: String, cat: String, photoId: String?, onDone: () -> Unit) {
        viewModelScope.launch {
            marketBusy = true
            runCatching { Api.marketCreate(title, descr, price, gov, cat, photoId) }
                .onSuccess { onDone(); marketQ = ""; marketGov = ""; marketCat = ""; loadMarket() }
                .onFailure { error = it.message }
            // runCatching absorbs failures, so the busy flag is always cleared.
            marketBusy = false
        }
    }

    var marketPhotoUrl by mutableStateOf<String?>(null)

    fun marketUploadPhoto(uri: Uri) {
        viewModelScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    // A null stream throws here and shows the could-not-read message.
                    getApplication<Application>().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                }
                marketPhotoUrl = Api.upload(bytes, "image/jpeg")
            } catch (e: ApiError) { error = e.message }
                catch (_: Exception) { error = Str.t("could_not_read_that_image") }
        }
    }
    fun marketSetSold(id: String) { viewModelScope.launch { runCatching { Api.marketUpdate(id, sold = true) }.onSuccess { loadMarket() } } }
    fun marketRemoveItem(id: String) { viewModelScope.launch { runCatching { Api.marketRemove(id) }.onSuccess { loadMarket() } } }
    fun marketChat(sellerId: String) { // open (or create) a DM with the seller
        viewModelScope.launch { runCatching { Api.openDm(sellerId) }.onSuccess { tab = 1; openConversation(it) } }
    }

    // ── Archive ──────────────────────────────────────────────────────────

    fun loadArchived() {
        // The list is cleared before the request, so a failed request leaves it empty.
        viewModelScope.launch { runCatching { archivedConvs.clear(); archivedConvs.addAll(Api.conversations(true)) } }
    }

    /**
     * mutedUntil defaults to -1L rather than null, so passing null differs from omitting it.
     */
    fun convPref(convId: String, pinned: Boolean? = null, archived: Boolean? = null, mutedUntil: Long? = -1L) {
        viewModelScope.launch {
            runCatching {
                Api.convPrefs(convId, pinned, archived, mutedUntil)
                refreshMainConvs()
                loadArchived()
                if (archivedOpen && archived != null) loadArchived()
            }
        }
    }
}
