package com.tormenix.iera

import android.app.Application
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppVm(app: Application) : AndroidViewModel(app) {

    // ── state ──────────────────────────────────────────────────────────────
    val convs: SnapshotStateList<Conv> = mutableStateListOf()
    val chats: SnapshotStateMap<String, List<Msg>> = mutableStateMapOf()
    val peerRead: SnapshotStateMap<String, Long> = mutableStateMapOf()
    val peerDeliv: SnapshotStateMap<String, Long> = mutableStateMapOf()
    val presence: SnapshotStateMap<String, Pair<Boolean, Long>> = mutableStateMapOf()
    val typingUntil: SnapshotStateMap<String, Long> = mutableStateMapOf()

    fun searchPhone(cc: String, local: String) {
        // Without a usable number no request is made.
        val full = fullPhone(cc, local) ?: return Unit.also { error = Str.t("enter_a_phone_number") }
        error = null
        viewModelScope.launch {
            try {
                // The current user is left out of the results.
                searchResults = Api.search(full).filter { it.id != me?.id }
                if (searchResults.isEmpty()) error = Str.t("no_iera_account_with_this_number")
            } catch (e: ApiError) { error = e.message }
        }
    }

    private fun put(m: Msg) {
        val list = chats[m.convId].orEmpty().toMutableList()
        // Upsert by id, so a repeated event does not duplicate a message.
        val i = list.indexOfFirst { it.id == m.id }
        if (i >= 0) list[i] = m else list.add(m)
        // Ids compare as strings, so order is lexicographic, not numeric.
        chats[m.convId] = list.sortedWith { a, b -> a.id.compareTo(b.id) }
    }

    private fun mapMsg(conv: String, id: String, f: (Msg) -> Msg) {
        // Does nothing for a conversation whose messages are not loaded.
        val list = chats[conv] ?: return
        chats[conv] = list.map { if (it.id == id) f(it) else it }
    }

    // ── realtime events ────────────────────────────────────────────────────
    private fun onEvent(o: JSONObject) {
        when (o.optString("t")) {
            "message.new" -> {
                val m = parseMsg(o.getJSONObject("message"))
                val cid = o.optString("client_id", "")
                // The server copy replaces the optimistic one. Its temporary client id is dropped
                // first so the chat never shows both.
                if (cid.isNotEmpty()) chats[m.convId] = chats[m.convId].orEmpty().filter { it.id != cid }
                // A new message ends that conversation's typing indicator.
                put(m); typingUntil.remove(m.convId)
                if (m.senderId != me?.id) {
                    viewModelScope.launch { handleIncoming(m) }
                    if (openConvId == m.convId) viewModelScope.launch { handleOpenIncoming(m) }
                    play(recvSnd)
                }
                refresh()
            }
            "message.edit" -> mapMsg(o.getString("conv_id"), o.getString("id")) {
                it.copy(body = o.optString("body"), editedAt = o.optLong("edited_at"))
            }
            "message.delete" -> mapMsg(o.getString("conv_id"), o.getString("id")) {
                // a deleted message also loses its body and the field that follows it
                it.copy(it.component1(), it.component2(), it.component3(), it.component4(), null, null, deleted = true)
            }
            "reaction" -> mapMsg(o.getString("conv_id"), o.getString("message_id")) { m ->
                val uid = o.getString("user_id"); val emoji = str(o, "emoji")
                // Each user keeps at most one reaction. A null emoji removes it.
                m.copy(reactions = m.reactions.filter { it.userId != uid } +
                    (if (emoji != null) listOf(Reaction(uid, emoji)) else emptyList()))
            }
            "poll.update" -> mapMsg(o.getString("conv_id"), o.getString("message_id")) { m ->
                val poll = parsePoll(o.getJSONObject("poll"))
                val uid = o.getString("user_id")
                // Only an update caused by this user carries this user's votes. Other users'
                // updates keep the previously known selection.
                val myV = if (uid == me?.id) {
                    val arr = mutableListOf<Int>()
                    val jv = o.optJSONArray("votes")
                    if (jv != null) for (k in 0 until jv.length()) arr.add(jv.getInt(k))
                    arr
                } else m.poll?.myVotes ?: emptyList()
                m.copy(poll = poll.copy(myVotes = myV))
            }
            "messages.delivered" -> {
                val c = o.getString("conv_id")
                // Keeps the delivered mark monotonic, so an older event arriving late never moves
                // it back.
                peerDeliv[c] = maxOf(peerDeliv[o.getString("conv_id")] ?: 0L, o.optLong("at", 0))
            }
            "read" -> {
                val u = o.getString("user_id")
                // Own reads are ignored. A missing timestamp counts as now.
                if (u != me?.id) peerRead[o.getString("conv_id")] = o.optLong("at", System.currentTimeMillis())
            }
            "typing" -> {
                val u = o.getString("user_id")
                if (u != me?.id) {
                    val c = o.getString("conv_id")
                    val until = System.currentTimeMillis() + 4000
                    typingUntil[c] = until
                    // The 4200 ms wait outlasts the 4000 ms window. A later typing event pushes
                    // typingUntil forward, so the older job leaves it alone. Example: events at 0
                    // and 3000 set 4000, then 7000. The first job wakes at 4200 and finds 7000
                    // still ahead.
                    viewModelScope.launch { delay(4200); if ((typingUntil[c] ?: 0L) <= System.currentTimeMillis()) typingUntil.remove(c) }
                }
            }
            "presence" -> presence[o.getString("user_id")] = o.optBoolean("online") to o.optLong("last_seen", 0L)
            "group.removed" -> {
                val cid = o.optString("conv_id")
                convs.removeAll { it.id == cid }
                // Removal from the open group also closes the chat.
                if (openConvId == cid) closeChat()
            }
        }
    }

    // ── sounds ─────────────────────────────────────────────────────────────
    private val soundPool: SoundPool =
        SoundPool.Builder().setMaxStreams(2).setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build()
    private var recvSnd = soundPool.load(app, R.raw.msg_receive, 1)
    private fun play(id: Int) { if (sounds) soundPool.play(id, 1f, 1f, 1, 0, 1f) }

    // ── typing ─────────────────────────────────────────────────────────────
    private var typingSentAt = 0L

    fun onTyping() {
        val cid = openConvId ?: return
        val now = System.currentTimeMillis()
        // Sends at most one typing event per 2500 ms, which is shorter than the 4000 ms window
        // receivers hold the indicator.
        if (now - typingSentAt > 2500) { typingSentAt = now; viewModelScope.launch { sendTyping(cid) } }
    }

    // ── stories ──────────────────────────────────────────────────────────────
    var storiesMine by mutableStateOf<List<Story>>(emptyList())
    var storiesFeed by mutableStateOf<List<StoryGroup>>(emptyList())
    var storyOpen by mutableStateOf<Pair<List<StoryGroup>, Int>?>(null)
    var storyMineMode by mutableStateOf(false)
    var storyComposing by mutableStateOf(false)

    fun loadStories() {
        viewModelScope.launch {
            try { val pair = Api.stories(); storiesMine = pair.first; storiesFeed = pair.second } catch (_: ApiError) {}
        }
    }

    fun markStorySeen(s: Story) { viewModelScope.launch { markStorySeenRemote(s) } }

    fun deleteStory(s: Story) { viewModelScope.launch { deleteStoryRemote(s, this@AppVm) } }
    fun postTextStory(text: String, bg: String) { viewModelScope.launch { postTextStoryRemote(text, bg, this@AppVm) } }
    fun postPhotoStory(uri: Uri, caption: String) { viewModelScope.launch { postPhotoStoryRemote(caption, this@AppVm, uri) } }

    // ── notice / account ─────────────────────────────────────────────────
    var notice by mutableStateOf<String?>(null)
    var acct by mutableStateOf<Account?>(null)
}
