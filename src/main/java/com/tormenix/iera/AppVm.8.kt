package com.tormenix.iera

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class AppVm(app: Application) : AndroidViewModel(app) {
    private lateinit var prefs: Prefs
    private val chats: SnapshotStateMap<String, List<Msg>> = mutableStateMapOf()

    private var sendSnd = 0

    var viewUser by mutableStateOf<User?>(null)

    fun loadAccount() {
        viewModelScope.launch {
            try { acct = Api.account() } catch (e: ApiError) { error = e.message }
        }
    }
    fun saveProfile(username: String, bio: String, links: Map<String, String>) {
        viewModelScope.launch {
            // Links with blank values are dropped before saving.
            val clean = links.filterValues { it.isNotBlank() }
            try { me = Api.saveProfile(username, bio, clean); error = null; notice = Str.t("profile_saved") } catch (e: ApiError) { error = e.message }
        }
    }
    fun findUsername(n: String) {
        // "@alice" becomes "alice".
        val u = n.trim().removePrefix("@")
        if (u.isEmpty()) { error = Str.t("enter_a_username"); return }
        viewModelScope.launch { try { viewUser = Api.findUsername(u) } catch (e: ApiError) { error = e.message } }
    }

    fun exportData(ctx: Context) {
        viewModelScope.launch {
            try {
                val json = Api.exportData()
                ctx.startActivity(android.content.Intent.createChooser(
                    android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                        type = "application/json"
                        putExtra(android.content.Intent.EXTRA_TEXT, json)
                        putExtra(android.content.Intent.EXTRA_SUBJECT, Str.t("export_chat_subject"))
                    }, Str.t("export_save_share")))
                notice = Str.t("export_ready")
            } catch (e: ApiError) { error = e.message } catch (e: Exception) { error = e.message ?: Str.t("export_failed") }
        }
    }

    fun deleteAccount() {
        viewModelScope.launch { try { Api.deleteAccount(); logout() } catch (e: ApiError) { error = e.message } }
    }

    fun createPoll(q: String, opts: List<String>, multi: Boolean) {
        val cid = openConvId ?: return
        viewModelScope.launch {
            try {
                // The poll body is JSON with keys q, multi and opts.
                val json = JSONObject().put("q", q).put("multi", multi).put("opts", JSONArray().apply { opts.forEach { put(it) } })
                val m = Api.sendMessage(cid, "poll", json.toString(), null, 0, null, UUID.randomUUID().toString())
                put(m)
            } catch (e: ApiError) { error = e.message }
        }
    }
    fun votePoll(m: Msg, sel: List<Int>) {
        viewModelScope.launch { try { val u = Api.votePoll(m.id, sel); mapMsg(m.convId, m.id) { it.copy(body = u.toString()) } } catch (e: ApiError) { error = e.message } }
    }
    fun closePoll(m: Msg) {
        viewModelScope.launch { try { val u = Api.closePoll(m.id); mapMsg(m.convId, m.id) { it.copy(body = u.toString()) } } catch (e: ApiError) { error = e.message } }
    }

    /** Shows the message as pending in the open chat right away, then sends it. */
    private fun sendMsg(type: String, body: String?, media: String?, dur: Long, viewOnce: Boolean = false) {
        val cid = openConvId ?: return
        // Cleared before the send, so the next message is not sent as a reply too.
        val reply = replyTo?.id; replyTo = null
        val id = UUID.randomUUID().toString()
        // The pending copy and the server request share this id.
        put(Msg(id, cid, me!!.id, type, body, media, dur, reply, System.currentTimeMillis(), null, false, emptyList(), pending = true, viewOnce = viewOnce))
        play(sendSnd)
        viewModelScope.launch {
            try { put(Api.sendMessage(cid, type, body, media, dur, reply, id, viewOnce)) }
            catch (e: ApiError) { error = e.message }
        }
    }

    /** Persist unsent messages so they survive app death. */
    fun saveOutbox() {
        val arr = JSONArray()
        // Only pending messages are stored. Null fields become JSONObject.NULL, so restoreOutbox's
        // isNull checks read them back as null.
        chats.values.flatten().filter { it.pending }.forEach { m ->
            arr.put(JSONObject()
                .put("id", m.id).put("conv", m.convId).put("sender", m.senderId).put("type", m.type)
                .put("body", m.body ?: JSONObject.NULL).put("media", m.mediaUrl ?: JSONObject.NULL)
                .put("dur", m.durationMs).put("reply", m.replyTo ?: JSONObject.NULL).put("at", m.createdAt)
                .put("fwd", m.forwarded).put("vo", m.viewOnce))
        }
        prefs.outbox = arr.toString()
    }

    /** Replay last session's unsent messages. */
    private fun restoreOutbox() {
        // An empty or malformed outbox restores nothing. Entries read before a bad one are kept,
        // since each is put as it is read.
        runCatching {
            val arr = JSONArray(prefs.outbox)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                put(Msg(
                    id = o.getString("id"), convId = o.getString("conv"), senderId = o.getString("sender"),
                    type = o.getString("type"),
                    body = if (o.isNull("body")) null else o.getString("body"),
                    mediaUrl = if (o.isNull("media")) null else o.getString("media"),
                    durationMs = o.optLong("dur"),
                    replyTo = if (o.isNull("reply")) null else o.getString("reply"),
                    createdAt = o.optLong("at"), null, false, emptyList(), forwarded = o.optBoolean("fwd"),
                    pending = true,
                    viewOnce = o.optBoolean("vo")))
            }
        }
    }
    private var flushing = false

    /** Try to deliver pending messages; stops at the first failure so order holds. */
    fun flushOutbox() {
        // The flag keeps only one send in flight, so messages go out oldest first; without a token
        // nothing is tried.
        if (flushing || Api.token == null) return
        // Picks the single oldest pending message across all chats by createdAt.
        val next = chats.values.flatten()
            .filter { it.pending }
            .minByOrNull { it.createdAt } ?: return
        flushing = true
        viewModelScope.launch {
            val up = runCatching {
                // Sends with the message's own id, so the result carries the same id as the
                // pending copy.
                Api.sendMessage(next.convId, next.type, next.body, next.mediaUrl,
                    next.durationMs, next.replyTo, next.id, next.viewOnce)
            }
            // Cleared before the recursive call below, which would otherwise return at once. A
            // failure does nothing more, so the message stays pending until the next call.
            flushing = false
            up.onSuccess { put(it); flushOutbox() }
        }
    }

    fun forwardMessage(m: Msg, targetConvId: String) {
        forwarding = null
        viewModelScope.launch {
            try {
                // A message with a local file is sent again as new media under its base type, with
                // the "sent-" prefix removed. Any other message is sent as "forward" with the
                // original id in the media slot.
                val c = Api.sendMessage(targetConvId, if (m.localUri != null) m.type.removePrefix("sent-") else "forward",
                    m.body, if (m.localUri != null) m.mediaUrl else m.id,
                    if (m.localUri != null) m.durationMs else 0L, null,
                    if (m.localUri != null) null else UUID.randomUUID().toString())
                put(c)
                notice = Str.t("forwarded")
            } catch (e: ApiError) { error = e.message }
        }
    }
    fun sendText(t: String) {
        val s = t.trim(); if (s.isEmpty()) return
        // Edits take the same path: the local copy is updated first, then the server result is
        // put.
        editing?.let { tgt ->
            editing = null
            mapMsg(tgt.convId, tgt.id) { it.copy(body = s, editedAt = System.currentTimeMillis()) }
            viewModelScope.launch { try { val r = Api.editMessage(tgt.id, s); put(r) }
                catch (e: ApiError) { error = e.message } }
            return
        }
        sendMsg("text", s, null, 0)
    }
}
