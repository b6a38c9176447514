package com.tormenix.iera

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlin.Pair

class AppVm(app: Application) : AndroidViewModel(app) {
    /** convId → messages. */
    private val chats = mutableStateMapOf<String, List<Msg>>()
    private val peerRead = mutableStateMapOf<String, Long>()
    private val peerDeliv = mutableStateMapOf<String, Long>()
    // Peer presence for the open chat, keyed by user id.
    val presence = mutableStateMapOf<String, Pair<Boolean, Long>>()
    val lockedChats = mutableStateListOf<String>()

    fun refresh() {
        if (Api.token == null) return
        loadStories()
        flushOutbox()
        viewModelScope.launch { runCatching { val locked = Api.lockedChats(); lockedChats.clear(); lockedChats += locked; updateFlagSecure() } }
        viewModelScope.launch {
            try {
                val list = Api.conversations()
                // Newest activity first.
                convs.clear(); convs += list.sortedByDescending { it.lastAt }
                openConvId?.let { loadMessages(it) }
            } catch (_: ApiError) {}
        }
    }

    private suspend fun loadMessages(id: String) {
        try {
            val (msgs, pr, pd) = Api.messages(id)
            // Keep local messages that are still pending.
            val pend = chats[id].orEmpty().filter { it.pending }
            // Pending local messages are appended after the server list so a reload never drops
            // unsent messages; they stay at the end.
            chats[id] = msgs.sortedBy { it.id } + pend
            // The delivered mark only moves forward, so an older response cannot lower it; the
            // read mark is taken as returned.
            peerRead[id] = pr; peerDeliv[id] = maxOf(peerDeliv[id] ?: 0L, pd)
            // report delivery of messages received from others
            val mine = msgs.filter { it.senderId != me?.id }.map { it.id }
            // Only the last 100 received ids are reported, and a failure here does not discard the
            // loaded messages.
            if (mine.isNotEmpty()) runCatching { Api.delivered(mine.takeLast(100)) }
        } catch (_: ApiError) {}
    }

    fun openChat(c: Conv) { openWith(c.id, c.peer, c.group) }

    fun startWith(u: User) { viewModelScope.launch {
        try { val r = Api.startConversation(u.id); openWith(r.id, u, null) } catch (e: ApiError) { toast = e.message }
    } }

    private fun openWith(id: String, peer: User?, group: Group? = null) {
        if (id in lockedChats && hasPin() && id !in unlockedChats) {
            // After the PIN is accepted the id joins unlockedChats, so the re-entered call passes
            // this check.
            pinAsk = PinAsk(false) { unlockedChats = unlockedChats + id; openWith(id, peer, group) }
            return
        }
        openConvId = id; openPeer = peer; openGroup = group; groupMembers = emptyList(); showGroupInfo = false
        replyTo = null; editing = null; pinned = null
        viewModelScope.launch { runCatching { pinned = Api.pinned(id) } }
        updateFlagSecure()
        if (group != null) loadGroup(id)
        viewModelScope.launch {
            loadMessages(id); runCatching { Api.markRead(id) }
            // fetch peer presence for one-to-one chats
            if (group == null) peer?.let { runCatching { presence[it.id] = Api.presence(it.id) } }
            if (starredList == null) runCatching { loadStarred() }
            refresh()
        }
    }
    fun closeChat() { stopPlay(); openConvId = null; openPeer = null; openGroup = null; showGroupInfo = false
        replyTo = null; editing = null; pinned = null; updateFlagSecure(); refresh() }

    /**
     * False when no chat is open; true only while the open chat is locked.
     */
    private fun updateFlagSecure() { flagSecure = openConvId?.let { it in lockedChats } == true }
}
