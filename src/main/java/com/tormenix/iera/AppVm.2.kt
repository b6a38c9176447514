package com.tormenix.iera

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// This file shows part of the class AppVm: its observable state and the actions that
// open, load, create and change chats, groups, channels, theme settings and the market.
// Members used here that other parts declare:
// fun setError(s: String?)
// fun closeChat()
// fun mapMsg(conv: String, id: String, f: (Msg) -> Msg)
class AppVm(app: Application) : AndroidViewModel(app) {
    private val prefs = Prefs(app)

    fun onScreenshot() {
        val id = openConvId ?: return
        viewModelScope.launch {
            // Screenshot reports are best-effort: an ApiError is ignored, and nothing is sent when
            // no chat is open.
            try { Api.screenshot(id) } catch (_: ApiError) {}
        }
    }

    /** Marks a message as viewed locally (once) and reports it. */
    fun markViewed(m: Msg) {
        // Only the first view is stamped and reported. The local stamp is set before the report,
        // and a failed report is dropped silently.
        if (m.viewedAt != null) return
        mapMsg(m.convId, m.id) { it.copy(viewedAt = System.currentTimeMillis()) }
        viewModelScope.launch {
            try { Api.markViewed(m.id) } catch (_: ApiError) {}
        }
    }

    // Epoch-ms until which each convo's typing indicator shows.
    val typingUntil = mutableStateMapOf<String, Long>()

    var openConvId by mutableStateOf<String?>(null)
    var openPeer by mutableStateOf<User?>(null)
    var openGroup by mutableStateOf<Group?>(null)   // set when opening a group thread
    var groupMembers by mutableStateOf<List<Member>>(emptyList())
    var showGroupInfo by mutableStateOf(false)

    /* Groups & channels */
    var showNewGroup by mutableStateOf(false)
    var showNewChannel by mutableStateOf(false)
    // Channel directory (search/browse to follow).
    var showDiscover by mutableStateOf(false)
    var tab by mutableStateOf(0)
    var discoverList by mutableStateOf<List<Api.Channel>>(emptyList())
    fun loadDiscover(q: String) {
        viewModelScope.launch {
            // On error the previous results stay in place.
            try { discoverList = Api.discover(q) } catch (e: ApiError) { setError(e.message) }
        }
    }

    fun createChannel(name: String, handle: String, desc: String) {
        viewModelScope.launch {
            try {
                val g = Api.createChannel(name, handle, desc)
                // Dropping any existing entry first keeps one entry per conv id, placed at the
                // top.
                convs.removeAll { it.id == g.convId }   // idempotent re-open
                convs.add(0, Conv(id = g.convId, lastText = "", lastAt = nowIso(),
                    unread = 0, peer = null, group = g))
                // The dialog closes only on success; on error it stays open with the message
                // shown.
                showNewChannel = false
                openConv(Conv(id = g.convId, lastText = "",
                    unread = 0, peer = null, group = g))
            } catch (e: ApiError) { setError(e.message) }
        }
    }

    /** Follow a discovered channel.
     *  `open` lands straight in its chat. */
    fun followChannel(ch: Api.Channel, open: Boolean = false) {
        viewModelScope.launch {
            try {
                val g = Api.followChannel(ch.id, true)
                // A channel already in the list keeps its position; only a new one is added at the
                // top.
                if (convs.none { it.id == g.convId }) {
                    convs.add(0, Conv(id = g.convId, lastText = "", lastAt = nowIso(),
                        unread = 0, peer = null, group = g))
                }
                if (open) {
                    showDiscover = false
                    openConv(Conv(id = g.convId, lastText = "",
                        unread = 0, peer = null, group = g))
                }
            } catch (e: ApiError) { setError(e.message) }
        }
    }

    fun loadGroup(id: String) {
        viewModelScope.launch {
            try {
                val (g, members) = Api.group(id)
                openGroup = g
                groupMembers = members
            } catch (_: ApiError) {}
        }
    }

    fun createGroup(name: String) {
        // Both checks run before any network call, so an invalid request is never sent.
        if (name.isBlank()) { setError(Str.t("enter_a_group_name")); return }
        if (newGroupSel.isEmpty()) { setError(Str.t("add_at_least_one_member")); return }
        viewModelScope.launch {
            try {
                val g = Api.createGroup(name, newGroupSel.map { it.id }.toList())
                // Refresh the list first so the new conv is in `convs` before it opens.
                loadConvos()
                // Remove any copy the refresh brought in, so the conv appears once, at index 0,
                // carrying the returned group.
                convs.removeAll { it.id == g.convId }
                convs.add(0, Conv(id = g.convId, lastText = "", lastAt = nowIso(),
                    unread = 0, peer = null, group = g))
                showNewGroup = false
                openConvId = g.convId
                openPeer = null
                openGroup = g
                // Fetches members for the new group. Errors are ignored, so `openGroup` stays as
                // `g` if this fails.
                loadGroup(g.convId)
            } catch (e: ApiError) { setError(e.message) }
        }
    }

    /**
     * Runs a group action, then refreshes the list and the open group's details. An ApiError from
     * `f` skips both refreshes.
     */
    fun groupAct(f: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                f()
                loadConvos()
                openConvId?.let { loadGroup(it) }
            } catch (e: ApiError) { setError(e.message) }
        }
    }

    fun leaveGroup() {
        val id = openConvId ?: return
        viewModelScope.launch {
            try {
                // A channel is left by unfollowing it. The chat closes only after the call
                // succeeds.
                if (openGroup?.isChannel == true) Api.followChannel(id, false)
                else Api.leaveGroup(id)
                showGroupInfo = false
                closeChat()
            } catch (e: ApiError) { setError(e.message) }
        }
    }
    val newGroupSel = mutableStateListOf<User>()   // picked members for a new group/channel

    var showNewChat by mutableStateOf(false)
    var showSettings by mutableStateOf(false)
    var showAbout by mutableStateOf(false)     // About iERA overlay.
    var bg by mutableStateOf("sunrise")        // chat wallpaper key
    var bgFile by mutableStateOf<String?>(null)                      // device wallpaper file
    fun setTh(k: String, v: String) {
        when (k) { "acc" -> Th.acc = v; "bub" -> Th.bubble = v; "anim" -> Th.anim = v
            "icon" -> Th.icon = v; "mode" -> Th.mode = v; "theme" -> Th.theme = v }
        // Stored under "th_" plus the key, so setTh("acc", v) writes "th_acc".
        prefs.ps("th_$k", v) }
    // Per-chat wallpaper overrides: conv id -> bg key; a null key removes the override.
    fun setChatBg(conv: String, key: String?) {
        Th.perChat = if (key == null) Th.perChat - conv else Th.perChat + (conv to key)
        // Saved as comma-joined pairs, so {a=sunrise, b=x} is stored as "a=sunrise,b=x".
        prefs.ps("th_chatbg", Th.perChat.entries.joinToString(",") { "${it.key}=${it.value}" })
    }
    var sounds by mutableStateOf(true)
    var searchResults by mutableStateOf<List<User>>(emptyList())

    /* Voice-note recording. */
    var recording by mutableStateOf(false)
    var recToggle by mutableStateOf(false)          // latch instead of hold
    var playingId by mutableStateOf<String?>(null)  // message id currently playing

    /* Chat props: reply / edit / react / forward. */
    var replyTo by mutableStateOf<Msg?>(null)
    var editing by mutableStateOf<Msg?>(null)
    var reactPick by mutableStateOf<Msg?>(null)     // sheet open for this msg
    var forwarding by mutableStateOf<Msg?>(null)    // forward picker for this msg

    /* Chat-list archive. */
    val archivedConvs = mutableStateListOf<Conv>()
    var showArchived by mutableStateOf(false)
    /** In-chat search query. */
    var chatSearch by mutableStateOf<String?>(null)
    var chatSearchHits by mutableStateOf<List<Msg>>(emptyList())

    /* Market. */
    var showMarket by mutableStateOf(false)
    var marketItems by mutableStateOf<List<MarketListing>>(emptyList())
    var marketQ by mutableStateOf("")
    var marketGov by mutableStateOf("all")
    var marketCat by mutableStateOf("all")
    var marketBusy by mutableStateOf(false)
    fun loadMarket() {
        viewModelScope.launch {
            marketBusy = true
            try { marketItems = Api.marketListings(marketQ, marketGov, marketCat) }
            catch (e: Throwable) { setError(e.message) }
            marketBusy = false
        }
    }
}
