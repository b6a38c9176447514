/*
 * Holds the app's screen state as Compose snapshot values and turns user actions into Api calls,
 * local media work and saved preferences. Most actions launch a coroutine in viewModelScope, call
 * Api, and write the answer back into state such as convs, chats or error, so the UI recomposes.
 * Message lists live in chats, keyed by conversation id and kept in createdAt order by put; mapMsg
 * rewrites one message in place, and onEvent merges server event objects through those two.
 * Outgoing messages appear as pending first through sendMsg, are saved and restored as an outbox
 * in prefs, and flushOutbox sends them one at a time, oldest first. The second init block sits
 * last, so a saved token starts the session only after every field exists.
 */
package com.tormenix.iera

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.SoundPool
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** App state + orchestration. */
class AppVm(app: Application) : AndroidViewModel(app) {
    /**
     * Backing store for the token, cached user, theme keys, outbox and other settings. Property
     * initializers below read it (langLocal, bg, sounds), so it has to be declared before them.
     */
    val prefs = Prefs(app)

    // UI language, restored from preferences
    var langLocal by mutableStateOf(prefs.lang)

    /**
     * The signed-in user, or null when logged out. sendMsg, finishLogin, pickAvatar and saveName
     * dereference it with !!, so those paths assume a signed-in session.
     */
    var me by mutableStateOf<User?>(null)
    /**
     * Set to true by waStart, tgStart, tgVerify and tgComplete; tgVerify and tgComplete reset it
     * in their finally blocks.
     */
    var loading by mutableStateOf(false)
    /**
     * One shared message slot for the UI. Failures land here, and so do some confirmations
     * (blockUser, setLang, revokeSession, revokeOthers). Several actions set it to null on
     * success.
     */
    var error by mutableStateOf<String?>(null)

    /**
     * Active conversation list. refresh replaces it, sorted newest lastAt first; createChannel and
     * createGroup insert the new conversation at index 0 right away.
     */
    val convs = mutableStateListOf<Conv>()
    /** convId → messages. */
    val chats = mutableStateMapOf<String, List<Msg>>()
    // Read receipts per chat
    val peerRead = mutableStateMapOf<String, Long>()
    // Delivery receipts per chat
    val peerDeliv = mutableStateMapOf<String, Long>()
    // Peer presence for the open chat, keyed by user id.
    val presence = mutableStateMapOf<String, Pair<Boolean, Long>>()
    // Connection status
    var online by mutableStateOf(true)

    // Passcode-locked chats
    val lockedChats = mutableStateListOf<String>()
    // Privacy settings
    var privacy by mutableStateOf<Api.Privacy?>(null)
    // Blocked users
    var blockedUsers by mutableStateOf<List<Pair<User, Long>>>(emptyList())
    // Starred messages
    var starredIds by mutableStateOf<Set<String>>(emptySet())
    /**
     * Null means not loaded yet or out of date. toggleStar resets it to null, and openWith reloads
     * it when it finds null.
     */
    var starredList by mutableStateOf<List<Starred>?>(null)
    // Active sessions and phone change state
    var sessions by mutableStateOf<List<SessionInfo>?>(null)
    /**
     * Second value returned by Api.sessions(), stored next to the list by loadSessions.
     */
    var sessionsCurrentKnown by mutableStateOf(true)
    /**
     * Pending phone-change state; phoneVerify does nothing while it is null.
     */
    var phoneChg by mutableStateOf<PhoneChg?>(null)
    // Sticker packs
    var packs by mutableStateOf<List<StickerPack>?>(null)
    // Screen security flag
    var flagSecure by mutableStateOf(false)
    // App lock and per-chat unlock state
    var appUnlocked by mutableStateOf(false)
    /**
     * Conversation ids unlocked with the passcode during this process. openWith adds an id after a
     * correct PIN; it lives only in memory.
     */
    var unlockedChats by mutableStateOf<Set<String>>(emptySet())
    // Pending passcode prompt
    var pinAsk by mutableStateOf<PinAsk?>(null)
    // Epoch-ms until which each convo's typing indicator shows.
    val typingUntil = mutableStateMapOf<String, Long>()
    /**
     * Epoch ms of the last typing signal sent by onTyping, used to throttle it to one per 2500 ms.
     */
    private var typingSentAt = 0L

    // Navigation state
    var openConvId by mutableStateOf<String?>(null)
    /**
     * Peer of a one-to-one chat; openWith and closeChat set and clear it together with openConvId.
     */
    var openPeer by mutableStateOf<User?>(null)
    /**
     * openWith resets this to its group argument, and loadGroup later replaces it with the server
     * copy if the same chat is still open.
     */
    var openGroup by mutableStateOf<Group?>(null)   // set when opening a group thread
    /**
     * openWith empties this; loadGroup fills it from Api.groupInfo.
     */
    var groupMembers by mutableStateOf<List<Member>>(emptyList())
    /**
     * Group info panel flag; openWith, closeChat and leaveGroup turn it off.
     */
    var showGroupInfo by mutableStateOf(false)
    var showNewGroup by mutableStateOf(false)
    /**
     * Dialog flags; createChannel turns off showNewChannel and showNewChat once the channel
     * exists.
     */
    var showNewChannel by mutableStateOf(false)
    // Channel directory (search/browse to follow).
    var showDiscover by mutableStateOf(false)
    /**
     * Selected tab index; logout sets it to 0 and marketChat to 1.
     */
    var tab by mutableStateOf(0)
    /**
     * Channel directory results, replaced as a whole by each loadDiscover call.
     */
    var discoverList by mutableStateOf<List<Api.Channel>>(emptyList())
    /**
     * createGroup refuses to run while this is empty and clears it after the group is created.
     */
    val newGroupSel = mutableStateListOf<User>()   // picked members for a new group/channel
    /**
     * startWith, createGroup and createChannel close this dialog once the chat exists.
     */
    var showNewChat by mutableStateOf(false)
    var showSettings by mutableStateOf(false)
    /**
     * Settings and About overlay flags; logout also clears showSettings.
     */
    var showAbout by mutableStateOf(false)     // About iERA overlay.

    /**
     * Runs before the fields declared further down are initialized, so it may use only prefs and
     * the fields above. The second argument of each gs call is the default used when the key was
     * never saved.
     */
    init {
        // Restore theme settings
        Th.mode = prefs.gs("th_mode", "dark")
        Th.theme = prefs.gs("th_theme", "midnight")
        Th.acc = prefs.gs("th_acc", "violet")
        Th.bubble = prefs.gs("th_bub", "rounded")
        Th.icon = prefs.gs("th_icon", "round")
        // Each saved key is read under the same "th_" prefix that setTh writes.
        Th.anim = prefs.gs("th_anim", "full")
        // Per-chat wallpapers stored as comma-separated key=value pairs
        Th.perChat = prefs.gs("th_chatbg", "").split(",").filter { it.contains("=") }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        // Apply the saved UI language
        Str.lang = prefs.lang
    }

    // Appearance (persisted)
    var bg by mutableStateOf(prefs.bg)        // chat wallpaper key
    /**
     * Path of a device image used as wallpaper; pickBgImage writes the file and hands it to
     * appVmPickBgImage.
     */
    var bgFile by mutableStateOf(prefs.bgFile)                      // device wallpaper file
    /**
     * play() makes no sound while this is false; chooseSounds updates it and prefs together.
     */
    var sounds by mutableStateOf(prefs.sounds)

    /**
     * Users found by searchPhone or contactsMatch, with the signed-in user removed.
     */
    var searchResults by mutableStateOf<List<User>>(emptyList())

    // Voice recording & playback
    var recording by mutableStateOf(false)
    /**
     * stopRecord always resets the latch, whether or not the clip is sent.
     */
    var recToggle by mutableStateOf(false)          // latch instead of hold
    /**
     * recorder and recFile exist only between a successful startRecord and the next stopRecord.
     */
    private var recorder: MediaRecorder? = null
    private var recFile: File? = null
    /**
     * Id of the message whose audio is playing. togglePlay compares against it to decide between
     * stopping and switching, and stopPlay clears it.
     */
    var playingId by mutableStateOf<String?>(null); private set
    /**
     * At most one player at a time: togglePlay releases the old one through stopPlay before
     * creating a new one.
     */
    private var player: MediaPlayer? = null
    // Reply, edit, reaction picker and forward state
    var replyTo by mutableStateOf<Msg?>(null)
    /**
     * While set, sendText edits this message instead of sending a new one.
     */
    var editing by mutableStateOf<Msg?>(null)
    var reactPick by mutableStateOf<Msg?>(null)
    /**
     * forwardMessage clears this before it sends, so the picker closes even when the forward
     * fails.
     */
    var forwarding by mutableStateOf<Msg?>(null)
    // Archive, in-chat search and marketplace
    val archivedConvs = mutableStateListOf<Conv>()
    /**
     * Archived list, filled by loadArchived and reloaded after each convPref change.
     */
    var showArchived by mutableStateOf(false)
    // In-chat search
    var chatSearch by mutableStateOf<String?>(null)
    /**
     * Server hits for chatSearch, sorted oldest first; a blank query empties it.
     */
    var chatSearchHits by mutableStateOf<List<Msg>>(emptyList())
    /**
     * Market query and filters; loadMarket sends marketQ, marketGov and marketCat as they stand,
     * and marketPost clears all three after a successful post.
     */
    var showMarket by mutableStateOf(false)
    var marketItems by mutableStateOf<List<MarketListing>>(emptyList())
    var marketQ by mutableStateOf("")
    var marketGov by mutableStateOf("")
    var marketCat by mutableStateOf("")
    /**
     * True while a listing load or post is running; it is reset after the call either way.
     */
    var marketBusy by mutableStateOf(false)
    // Marketplace photo and stickers
    var marketPhotoUrl by mutableStateOf<String?>(null)
    /**
     * Sticker tray. addSticker refuses to upload once it holds STICKER_TRAY_MAX items, and
     * deleteSticker removes an item before the server call finishes.
     */
    val stickers = mutableStateListOf<Sticker>()
    // Realtime connection; reports online state changes
    private val realtime = Realtime(rtEventHandler()) { state ->
        online = state
        // A reconnection therefore retries any pending messages as well.
        if (state) refresh()
    }
    /**
     * Up to three short sounds can overlap; onCleared releases the pool.
     */
    private val soundPool = SoundPool.Builder().setMaxStreams(3).setAudioAttributes(
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
    ).build()
    // Playback speed and recording waveform
    var playSpeed by mutableStateOf(1f)
    /**
     * Start time of the current recording, used by stopRecord to compute its length.
     */
    private var recStart = 0L
    /**
     * recJob polls the recorder every 120 ms and appends the amplitude to recWave; stopRecord
     * cancels it.
     */
    private var recJob: Job? = null
    /**
     * Raw amplitude samples of the current recording; startRecord replaces the list each time.
     */
    private var recWave: MutableList<Int> = mutableListOf()
    /**
     * Sound ids from soundPool.load; use closes each raw resource descriptor after loading.
     */
    internal var sendSnd = app.resources.openRawResourceFd(R.raw.send_whoosh).use { soundPool.load(it, 1) }
    private var recvSnd = app.resources.openRawResourceFd(R.raw.receive_pop).use { soundPool.load(it, 1) }
    /**
     * Guards flushOutbox so only one send chain runs at a time.
     */
    internal var flushing = false

    // Phone verification state
    var tgStep by mutableStateOf(0)      // 2 ask name after verification
    /**
     * Sent with both tgVerify and tgComplete, so both steps refer to the same verification.
     */
    var tgNonce by mutableStateOf("")
    var tgUrl by mutableStateOf("")
    var tgPhone by mutableStateOf("")
    /**
     * Set by tgVerify when the server answers needs_profile; tgComplete sends it along with the
     * name.
     */
    private var tgSignup = ""
    /**
     * waEnabled starts false and loadWaConfig sets it from the server config, falling back to
     * false on any failure.
     */
    var tgVia by mutableStateOf("tg")
    var waEnabled by mutableStateOf(false)
    // Stories
    var storiesMine by mutableStateOf<List<Story>>(emptyList())
    var storiesFeed by mutableStateOf<List<StoryGroup>>(emptyList())
    /**
     * Story viewer target: the feed captured when opened and the index of the group shown; null
     * when closed.
     */
    var storyOpen by mutableStateOf<Pair<List<StoryGroup>, Int>?>(null)
    /**
     * openStory sets this to false.
     */
    var storyMineMode by mutableStateOf(false)
    var storyComposing by mutableStateOf(false)
    // Notice shown to the user
    var notice by mutableStateOf<String?>(null)
    /**
     * Account details loaded by loadAccount; viewUser is the profile being viewed.
     */
    var acct by mutableStateOf<Account?>(null)
    var viewUser by mutableStateOf<User?>(null)

    // PIN is stored as a SHA-256 hex hash
    fun hasPin() = !prefs.pinHash.isNullOrEmpty()
    /**
     * Only the hash is stored. The PIN is prefixed with the fixed text "iera-pin:" before hashing;
     * for example "1234" is hashed as "iera-pin:1234", and the 32 digest bytes become 64 lowercase
     * hex characters.
     */
    fun setPin(pin: String) {
        val bytes = MessageDigest.getInstance("SHA-256").digest(("iera-pin:$pin").toByteArray())
        prefs.pinHash = bytes.joinToString("") { "%02x".format(it) }
    }
    /**
     * Recomputes the same prefixed hash and compares the text. With no PIN saved, the comparison
     * with a null hash returns false.
     */
    fun verifyPin(pin: String): Boolean {
        val bytes = MessageDigest.getInstance("SHA-256").digest(("iera-pin:$pin").toByteArray())
        return bytes.joinToString("") { "%02x".format(it) } == prefs.pinHash
    }

    /**
     * Does nothing when no chat is open; otherwise it passes that chat's id to appVmOnScreenshot.
     */
    fun onScreenshot() {
        val id = openConvId ?: return
        viewModelScope.launch {
            appVmOnScreenshot(id)
        }
    }

    /** Marks a message as viewed locally (once) and reports it. */
    fun markViewed(m: Msg) {
        // viewedAt works as a once-only flag: the local stamp is set before the server call, and
        // server errors are ignored, so the message stays viewed locally.
        if (m.viewedAt != null) return
        mapMsg(m.convId, m.id) { it.copy(viewedAt = System.currentTimeMillis()) }
        viewModelScope.launch {
            try { Api.markViewed(m.id) } catch (_: ApiError) {}
        }
    }

    /* Groups & channels */
    fun loadDiscover(q: String) {
        // Replaces discoverList with the result for q; an ApiError keeps the old list and shows
        // the message.
        viewModelScope.launch {
            try { discoverList = Api.discover(q) } catch (e: ApiError) { error = e.message }
        }
    }

    /**
     * Trims the name and handle but sends the description as given. The new channel is placed at
     * the top, the dialogs close, the chat opens and the list reloads.
     */
    fun createChannel(name: String, handle: String, desc: String) {
        viewModelScope.launch {
            try {
                val g = Api.createChannel(name.trim(), handle.trim(), desc)
                // Removing any entry with the same id first leaves exactly one copy at the top.
                convs.removeAll { it.id == g.id }   // idempotent re-open
                convs.add(0, g)
                showNewChannel = false; showNewChat = false; error = null
                openChat(g); refresh()
            } catch (e: ApiError) { error = e.message }
        }
    }

    /** Follow a discovered channel.
     *  `open` lands straight in its chat. */
    fun followChannel(ch: Api.Channel, open: Boolean = false) {
        // Opening the chat afterwards is handled inside followChannelAndLoad when open is true.
        viewModelScope.launch { followChannelAndLoad(ch, open) }
    }

    /**
     * Group details are fetched asynchronously, so the user may have switched chats before the
     * answer arrives.
     */
    fun loadGroup(id: String) {
        viewModelScope.launch {
            try {
                val (g, members) = Api.groupInfo(id)
                // Applied only if that group is still open.
                if (openConvId != id) return@launch
                openGroup = g
                groupMembers = members
            } catch (_: ApiError) {}
        }
    }

    /**
     * Checks run before any network call: a blank name or an empty member selection sets error and
     * returns.
     */
    fun createGroup(name: String) {
        if (name.isBlank()) { error = Str.t("enter_a_group_name"); return }
        if (newGroupSel.isEmpty()) { error = Str.t("add_at_least_one_member"); return }
        viewModelScope.launch {
            try {
                // Sends the trimmed name and the ids of the selected users.
                val g = Api.createGroup(name.trim(), newGroupSel.map { it.id }.toList())
                // Refresh the list first so the new conv is in `convs` before it opens.
                refresh()
                // Drops any copy already listed, then puts the group first, so it appears once
                // whatever refresh has loaded.
                convs.removeAll { it.id == g.id }
                convs.add(0, g)
                showNewGroup = false
                newGroupSel.clear(); showNewChat = false; error = null
                openChat(g)
                // Fills openGroup and groupMembers for the freshly opened group.
                loadGroup(g.id)
            } catch (e: ApiError) { error = e.message }
        }
    }

    /**
     * Runs any suspending group action f, then reloads the list and the open group's details. Only
     * ApiError is caught; its message goes to error, and success clears error.
     */
    fun groupAct(f: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                f()
                refresh()
                openConvId?.let { loadGroup(it) }
                error = null
            } catch (e: ApiError) { error = e.message }
        }
    }

    /**
     * Does nothing without an open chat. The id is captured first, because the chat may change
     * while the request runs.
     */
    fun leaveGroup() {
        val id = openConvId ?: return
        viewModelScope.launch {
            try {
                // A channel is unfollowed rather than left.
                if (openGroup?.isChannel == true) Api.followChannel(id, false)
                else Api.leaveGroup(id)
                showGroupInfo = false
                // The group.removed event may have closed it already, and another chat be open now.
                if (openConvId != id) return@launch
                closeChat()
            } catch (e: ApiError) { error = e.message }
        }
    }
    /**
     * Maps the short key to its Th field and saves it as "th_" + key; setTh("acc", "violet") sets
     * Th.acc and stores th_acc. An unknown key is still saved but changes no Th field.
     */
    fun setTh(k: String, v: String) {
        when (k) { "acc" -> Th.acc = v; "bub" -> Th.bubble = v; "anim" -> Th.anim = v
            "icon" -> Th.icon = v; "mode" -> Th.mode = v; "theme" -> Th.theme = v }
        prefs.ps("th_$k", v) }
    // Per-chat wallpaper overrides: conv id -> bg key; a null key removes the override.
    fun setChatBg(conv: String, key: String?) {
        // Saved as comma-joined key=value pairs; for instance overrides c1 to "sea" and c2 to
        // "dots" become "c1=sea,c2=dots". The init block splits on commas and on the first "=",
        // and skips pieces without "=".
        Th.perChat = if (key == null) Th.perChat - conv else Th.perChat + (conv to key)
        prefs.ps("th_chatbg", Th.perChat.entries.joinToString(",") { "${it.key}=${it.value}" })
    }

    /* Market. */
    fun loadMarket() {
        // marketBusy brackets the call. Throwable is caught, so any failure shows its message and
        // busy is still cleared.
        viewModelScope.launch {
            marketBusy = true
            try { marketItems = Api.marketListings(marketQ, marketGov, marketCat) }
            catch (e: Throwable) { error = e.message }
            marketBusy = false
        }
    }

    // ── Auth ─────────────────────────────────────────────────────────────

    // Start the realtime connection and reload the signed-in user; an
    // "unauthorized" answer logs out.
    private fun startSession() {
        // Without a token nothing starts. Realtime starts first; the user reload, outbox restore
        // and flush run in order inside one coroutine, while refresh and registerPush run at once
        // without waiting for them.
        realtime.start(Api.token ?: return)
        viewModelScope.launch {
            try {
                // The fresh user replaces the cached copy, and prefs is updated to match.
                me = Api.me()
                prefs.userJson = userJson(me!!)
            } catch (e: ApiError) {
                // Only the "unauthorized" code logs out; other errors keep the cached user and the
                // session.
                if (e.code == "unauthorized") logout()
            }
            // Restoring before flushing lets the flush pick up the previous session's pending
            // messages, oldest first.
            restoreOutbox()
            flushOutbox()
        }
        refresh()
        registerPush()
    }

    /**
     * The push token arrives asynchronously. When it succeeds it is saved to prefs and registered
     * with the server; a failed task does nothing, and exceptions thrown while asking for it are
     * swallowed.
     */
    private fun registerPush() {
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    val t = if (task.isSuccessful) task.result else null
                    if (t != null) {
                        prefs.fcmToken = t
                        // Register with the server now that we have a valid token.
                        viewModelScope.launch { runRegisterPushToken(t) }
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
        // Example: cc "+964" and local "0770 123 4567" give "964" and "7701234567", so the result
        // is "+9647701234567".
        val cleanCc    = cc.filter(Char::isDigit)
        val cleanLocal = local.filter(Char::isDigit).trimStart('0')
        // Example: local "012345" becomes "12345", only 5 digits, so the result is null.
        if (cleanCc.isEmpty() || cleanLocal.length < 6) return null
        return "+$cleanCc$cleanLocal"
    }

    /**
     * The query is stored before the open-chat check, so the search field keeps its text even when
     * no chat is open.
     */
    fun runChatSearch(q: String) {                     // in-chat search, server-side
        chatSearch = q
        val cid = openConvId ?: return
        // A blank query clears hits without a server call.
        if (q.isBlank()) { chatSearchHits = emptyList(); return }
        viewModelScope.launch {
            // Failures are swallowed and leave the previous hits in place.
            runCatching { chatSearchHits = Api.searchMessages(cid, q).sortedBy { it.createdAt } }
        }
    }

    // ── Market ───────────────────────────────────────────────────────────

    fun marketPost(title: String, descr: String, price: Long?, gov: String, cat: String, photoId: String?, onDone: () -> Unit) {
        // marketBusy is set around the create call.
        viewModelScope.launch {
            marketBusy = true
            // On success the caller's onDone runs first. The filters are then cleared and the list
            // reloaded, so the new listing shows in an unfiltered view.
            runCatching { Api.marketCreate(title, descr, price, gov, cat, photoId) }
                .onSuccess { onDone(); marketQ = ""; marketGov = ""; marketCat = ""; loadMarket() }
                .onFailure { error = it.message }
            marketBusy = false
        }
    }

    /**
     * Uploads a picked photo as a JPEG and keeps its URL in marketPhotoUrl. An ApiError shows its
     * own message; any other exception, including a stream that cannot be read, shows the
     * could-not-read message.
     */
    fun marketUploadPhoto(uri: Uri) {
        viewModelScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    // A null stream throws here and shows the could-not-read message. The photo is
                    // re-encoded as a JPEG of at most 1280 px.
                    marketUploadPhotoBytes(uri)
                }
                marketPhotoUrl = Api.upload(bytes, "image/jpeg")
            } catch (e: ApiError) { error = e.message }
                catch (_: Exception) { error = Str.t("could_not_read_that_image") }
        }
    }
    /**
     * Both actions reload the listings on success and show the message on failure.
     */
    fun marketSetSold(id: String) { viewModelScope.launch { runCatching { Api.marketSold(id) }.onSuccess { loadMarket() }.onFailure { error = it.message } } }
    fun marketRemoveItem(id: String) { viewModelScope.launch { runCatching { Api.marketRemove(id) }.onSuccess { loadMarket() }.onFailure { error = it.message } } }
    /**
     * On success it switches to tab 1, closes the market and opens the conversation returned by
     * Api.openConv.
     */
    fun marketChat(sellerId: String) { // open (or create) a DM with the seller
        viewModelScope.launch { runCatching { Api.openConv(sellerId) }.onSuccess { tab = 1; showMarket = false; openWith(it.first, it.second) }
            .onFailure { error = it.message } }
    }

    // ── Archive ──────────────────────────────────────────────────────────

    fun loadArchived() {
        // The list is cleared before the request, so during the load, and after a failure, the
        // archive shows empty.
        viewModelScope.launch { runCatching { archivedConvs.clear(); archivedConvs.addAll(Api.conversations(true)) } }
    }

    /**
     * pinned and archived default to null and mutedUntil to -1; all three go to Api.putConvPrefs
     * as given. After success both the active and the archived lists reload.
     */
    fun convPref(convId: String, pinned: Boolean? = null, archived: Boolean? = null, mutedUntil: Long? = -1L) {
        viewModelScope.launch {
            runCatching {
                Api.putConvPrefs(convId, pinned, archived, mutedUntil)
                refresh()
                loadArchived()
            }.onFailure { error = it.message }
        }
    }

    // ---- Telegram Login ----
    fun loadWaConfig() {
        viewModelScope.launch {
            // optBoolean reads a missing "enabled" as false, and any exception also leaves the
            // option off.
            try { waEnabled = Api.waConfig().optBoolean("enabled", false) }
            catch (e: Exception) { waEnabled = false }
        }
    }

    /**
     * Validates the number with fullPhone and saves the digits of the country code to prefs. The
     * launched call is the one-argument suspend waStart, not this method.
     */
    fun waStart(cc: String, local: String) {
        val full = fullPhone(cc, local) ?: run { error = Str.t("enter_your_phone_number"); return }
        prefs.cc = cc.filter { it.isDigit() }
        loading = true; error = null
        viewModelScope.launch { waStart(full) }
    }

    /**
     * Same checks as waStart; the launched tgStart is the suspend function that takes this model
     * and the full number.
     */
    fun tgStart(cc: String, local: String) {
        val full = fullPhone(cc, local) ?: run { error = Str.t("enter_your_phone_number"); return }
        prefs.cc = cc.filter { it.isDigit() }
        loading = true; error = null
        viewModelScope.launch { tgStart(this@AppVm, full) }
    }
    /**
     * A needs_profile answer keeps the signup token and moves to step 2 to ask for a name; any
     * other success signs in. The codes too_many and expired send the flow back to step 0, while
     * other errors keep the step so the code can be retried.
     */
    fun tgVerify(code: String) {
        loading = true; error = null
        viewModelScope.launch {
            try {
                val r = Api.tgVerify(tgNonce, code)
                if (r.optBoolean("needs_profile")) { tgSignup = r.getString("signup_token"); tgStep = 2 }
                else finishLogin(r)
            } catch (e: ApiError) { error = e.message; if (e.code == "too_many" || e.code == "expired") { tgStep = 0 } }
            finally { loading = false }
        }
    }
    /**
     * Sends the nonce, the signup token from tgVerify, the trimmed name and ref, then finishes the
     * login on success.
     */
    fun tgComplete(name: String, ref: String = "") {
        loading = true; error = null
        viewModelScope.launch {
            // The name is trimmed. tgSignup stays empty if tgVerify never reached step 2.
            try { finishLogin(Api.tgComplete(tgNonce, tgSignup, name.trim(), ref)) }
            catch (e: ApiError) { error = e.message } finally { loading = false }
        }
    }
    /**
     * Requires "token" and "user" in the answer. The token is set on Api and saved to prefs before
     * startSession runs, because startSession returns early while Api.token is null.
     */
    private fun finishLogin(r: JSONObject) {
        Api.token = r.getString("token"); prefs.token = Api.token
        me = parseUser(r.getJSONObject("user")); prefs.userJson = userJson(me!!)
        tgStep = 0
        startSession()
    }

    /** Matched a device contact book → friends already on iera. */
    fun contactsMatch(hashes: List<String>) {
        viewModelScope.launch {
            try {
                // The signed-in user's own entry is removed from the matches.
                searchResults = Api.contactsMatch(hashes).filter { it.id != me?.id }
                if (searchResults.isEmpty()) error = Str.t("none_of_your_contacts_are_on_iera_yet")
            } catch (e: ApiError) { error = e.message }
        }
    }

    /**
     * Stops realtime and forgets the saved token and user before anything else.
     */
    fun logout() {
        realtime.stop(); tgStep = 0; prefs.token = null; prefs.userJson = null
        // The push token is unregistered best-effort; Api keeps the session token until that call
        // ends, unless a new login has already replaced it.
        val push = prefs.fcmToken
        // With no push token, the session token is dropped at once.
        if (push == null) Api.token = null
        else viewModelScope.launch { runCatching { Api.unregisterPushToken(push) }; if (prefs.token == null) Api.token = null }
        // Clears the lists and open-chat state and returns to the first tab.
        me = null; convs.clear(); chats.clear(); openConvId = null; openPeer = null
        showSettings = false; tab = 0
    }

    /**
     * Does nothing without a token. It starts independent jobs (stories, outbox flush, locked
     * chats, conversations), each ignoring its own failure, so they may finish in any order.
     */
    fun refresh() {
        if (Api.token == null) return
        loadStories()
        flushOutbox()
        // The locked set is replaced and flagSecure recomputed, so a chat locked on another device
        // hides the open screen.
        viewModelScope.launch { runCatching { val locked = Api.lockedChats(); lockedChats.clear(); lockedChats += locked; updateFlagSecure() } }
        viewModelScope.launch {
            try {
                val list = Api.conversations()
                // After the list loads, the open chat's messages reload too.
                convs.clear(); convs += list.sortedByDescending { it.lastAt }
                openConvId?.let { loadMessages(it) }
            } catch (_: ApiError) {}
        }
    }

    /**
     * Loads a chat's messages, read and delivery marks, then reports delivery. An ApiError leaves
     * all of them unchanged.
     */
    private suspend fun loadMessages(id: String) {
        try {
            val (msgs, pr, pd) = Api.messages(id)
            // Keep local messages that are still pending.
            val pend = chats[id].orEmpty().filter { it.pending }
            // Local pending messages go after the server list. Example: 3 server messages and 1
            // pending give 4, with the pending one last.
            chats[id] = msgs.sortedByCreatedAt() + pend
            // The read mark is overwritten, but the delivery mark only grows: stored 500 and
            // server 300 keep 500.
            peerRead[id] = pr; peerDeliv[id] = maxOf(peerDeliv[id] ?: 0L, pd)
            // report delivery of messages received from others
            val mine = msgs.filter { it.senderId != me?.id }.map { it.id }
            // Reports at most the last 100 received ids; failures are ignored.
            if (mine.isNotEmpty()) runCatching { Api.delivered(mine.takeLast(100)) }
        } catch (_: ApiError) {}
    }

    /**
     * Opens a conversation from the list, passing its peer and group.
     */
    fun openChat(c: Conv) { openWith(c.id, c.peer, c.group) }

    /**
     * Opens or creates a one-to-one conversation with u, closes the new-chat dialog, then reloads
     * the list.
     */
    fun startWith(u: User) { viewModelScope.launch {
        try { val r = Api.openConv(u.id); showNewChat = false; openWith(r.first, r.second, null); refresh() } catch (e: ApiError) { error = e.message }
    } }

    internal fun openWith(id: String, peer: User?, group: Group? = null) {
        // The prompt appears only when the chat is locked, a PIN exists and the chat was not
        // unlocked yet; a locked chat opens directly when no PIN is set.
        if (id in lockedChats && hasPin() && id !in unlockedChats) {
            // On success the id is marked unlocked and openWith runs again, and this time it
            // passes the gate.
            pinAsk = PinAsk(false) { unlockedChats = unlockedChats + id; openWith(id, peer, group) }
            return
        }
        // Switching chats resets the group panel and members, plus the reply, edit and pinned
        // message of the previous chat.
        openConvId = id; openPeer = peer; openGroup = group; groupMembers = emptyList(); showGroupInfo = false
        replyTo = null; editing = null; pinned = null
        // A failed pinned-message fetch leaves pinned as null.
        viewModelScope.launch { runCatching { pinned = Api.pinned(id) } }
        // Runs after openConvId is set, so the flag reflects the new chat.
        updateFlagSecure()
        if (group != null) loadGroup(id)
        // Messages load first, then the chat is marked read, presence is fetched for one-to-one
        // chats, starred messages load if missing, and the list refreshes.
        viewModelScope.launch {
            loadMessages(id); runCatching { Api.markRead(id) }
            // fetch peer presence for one-to-one chats
            if (group == null) peer?.let { runCatching { presence[it.id] = Api.presence(it.id) } }
            if (starredList == null) runCatching { loadStarred() }
            refresh()
        }
    }
    /**
     * Stops any playback and clears the open chat, then recomputes flagSecure and refreshes.
     */
    fun closeChat() { stopPlay(); openConvId = null; openPeer = null; openGroup = null; showGroupInfo = false
        replyTo = null; editing = null; pinned = null; updateFlagSecure(); refresh() }

    /**
     * True only when a chat is open and its id is in lockedChats.
     */
    internal fun updateFlagSecure() { flagSecure = openConvId?.let { it in lockedChats } == true }

    /**
     * The direction is decided from the current state before the request; the local list changes
     * only after the server accepts.
     */
    fun toggleLockChat(convId: String) {
        val lock = !lockedChats.contains(convId)
        viewModelScope.launch {
            runCatching {
                Api.lockChat(convId, lock)
                if (lock) lockedChats.add(convId) else lockedChats.remove(convId)
                updateFlagSecure()
            }.onFailure { error = it.message }
        }
    }

    /**
     * A failed reload of the block list does not undo or hide the block; the confirmation still
     * goes to error.
     */
    fun blockUser(userId: String, name: String) {
        viewModelScope.launch {
            try {
                Api.block(userId)
                runCatching { blockedUsers = Api.blocks() }
                // Success confirmations also go through error.
                error = Str.t("blocked_name", "name" to name)
            } catch (e: ApiError) { error = e.message }
        }
    }

    /**
     * Reloads the block list after unblocking; that reload's failure is ignored.
     */
    fun unblockUser(userId: String) {
        viewModelScope.launch {
            try {
                Api.unblock(userId)
                runCatching { blockedUsers = Api.blocks() }
            } catch (e: ApiError) { error = e.message }
        }
    }

    /**
     * Privacy and block list load independently; a failure in one does not stop the other.
     */
    fun loadPrivacy() {
        viewModelScope.launch {
            runCatching { privacy = Api.privacy() }
            runCatching { blockedUsers = Api.blocks() }
        }
    }

    /**
     * Stores the list and the set of starred ids derived from it.
     */
    fun loadStarred() {
        viewModelScope.launch {
            try {
                val s = Api.starred()
                starredList = s
                starredIds = s.map { it.msg.id }.toSet()
            } catch (e: ApiError) { error = e.message }
        }
    }
    /**
     * Star or unstar is decided from starredIds before the request, and the set changes only after
     * the server accepts.
     */
    fun toggleStar(m: Msg) {
        val star = !starredIds.contains(m.id)
        viewModelScope.launch {
            try {
                Api.star(m.id, star)
                if (star) starredIds = starredIds + m.id else starredIds = starredIds - m.id
                // Marks the full list stale so that openWith reloads it.
                starredList = null
            } catch (e: ApiError) { error = e.message }
        }
    }

    /**
     * null tells the UI it is loading.
     */
    fun loadSessions() {
        sessions = null
        viewModelScope.launch {
            try {
                val (ss, curKnown) = Api.sessions()
                sessions = ss; sessionsCurrentKnown = curKnown
            } catch (e: ApiError) { error = e.message }
        }
    }
    fun revokeSession(s: SessionInfo) {
        viewModelScope.launch {
            // After a revoke the list reloads and a confirmation goes to error.
            try { Api.revokeSession(s.id); loadSessions(); error = Str.t("device_logged_out") } catch (e: ApiError) { error = e.message }
        }
    }
    fun revokeOthers() {
        viewModelScope.launch {
            try {
                // The count of devices logged out picks the message; 0 gives the no-other-devices
                // text.
                val n = Api.revokeOtherSessions()
                error = if (n > 0) Str.t("logged_out_n_devices", "n" to n.toString())
                    else Str.t("no_other_devices")
                loadSessions()
            } catch (e: ApiError) {
                error =
                    if (e.code == "old_login") Str.t("log_out_and_log_in_again_once_to_manage_devi") else e.message
            }
        }
    }

    /**
     * The language changes at once and is saved locally before the server call; a server failure
     * does not revert it.
     */
    fun setLang(l: String) {
        // Applied on this device at once; the server also keeps it for the account.
        Str.lang = l; prefs.lang = l; langLocal = l
        viewModelScope.launch {
            // The returned user replaces me.
            try { me = Api.setLang(l); error = Str.t("language_saved") } catch (e: ApiError) { error = e.message }
        }
    }

    fun loadPacks() {
        // Replaces packs with the server list, or shows the error.
        viewModelScope.launch { try { packs = Api.stickerPacks() } catch (e: ApiError) { error = e.message } }
    }
    fun addPack(p: StickerPack) {
        // Packs already added are skipped without a request.
        if (p.added) return
        viewModelScope.launch { runAddPack(p) }
    }

    fun phoneStart(full: String) {
        // Hands the full number and this model to appVmPhoneStart.
        viewModelScope.launch { appVmPhoneStart(full, this@AppVm) }
    }
    fun phoneVerify(code: String) {
        // Does nothing when no phone change is in progress.
        val pc = phoneChg ?: return
        // phoneChg is cleared on success, so a wrong code can be retried against the same nonce.
        viewModelScope.launch { appVmPhoneVerify(pc, code, this@AppVm) }
    }

    fun savePrivacy(p: Api.Privacy) {
        // The new settings are shown at once, before the save finishes.
        privacy = p
        viewModelScope.launch { AppVmSavePrivacy(p)() }
    }

    fun searchPhone(cc: String, local: String) {
        // Sets the message and returns when the number is incomplete.
        val full = fullPhone(cc, local) ?: return Unit.also { error = Str.t("enter_a_phone_number") }
        error = null
        viewModelScope.launch {
            try {
                // Own account removed; an empty result shows a not-found message.
                searchResults = Api.search(full).filter { it.id != me?.id }
                if (searchResults.isEmpty()) error = Str.t("no_iera_account_with_this_number")
            } catch (e: ApiError) { error = e.message }
        }
    }

    /**
     * Upserts by id: an existing message is replaced in place, otherwise appended, then the list
     * is sorted.
     */
    internal fun put(m: Msg) {
        val list = chats[m.convId].orEmpty().toMutableList()
        val i = list.indexOfFirst { it.id == m.id }
        if (i >= 0) list[i] = m else list.add(m)
        // Kept in createdAt order, oldest first.
        chats[m.convId] = list.sortedByCreatedAt()
    }

    /**
     * Does nothing when the chat has no loaded list or no message has that id.
     */
    internal fun mapMsg(conv: String, id: String, f: (Msg) -> Msg) {
        val list = chats[conv] ?: return
        chats[conv] = list.map { if (it.id == id) f(it) else it }
    }

    // ── realtime events ────────────────────────────────────────────────────
    internal fun onEvent(o: JSONObject) {
        // Dispatches on the "t" field; unknown types are ignored.
        when (o.optString("t")) {
            "message.new" -> {
                val m = parseMsg(o.getJSONObject("message"))
                // client_id is the local id the message was sent with. Removing that pending copy
                // first keeps the server copy from appearing twice.
                val cid = o.optString("client_id", "")
                if (cid.isNotEmpty()) chats[m.convId] = chats[m.convId].orEmpty().filter { it.id != cid }
                // A new message also clears the typing indicator for its chat.
                put(m); typingUntil.remove(m.convId)
                // Only messages from others are reported delivered, marked read when their chat is
                // open, and announced with a sound.
                if (m.senderId != me?.id) {
                    viewModelScope.launch { onEventDelivered(m) }
                    if (openConvId == m.convId) viewModelScope.launch { onEventMarkRead(m) }
                    play(recvSnd)
                }
                // Every new message reloads the list so ordering and previews update.
                refresh()
            }
            "message.edit" -> mapMsg(o.getString("conv_id"), o.getString("id")) {
                // Missing fields read as an empty body and 0 through optString and optLong.
                it.copy(body = o.optString("body"), editedAt = o.optLong("edited_at"))
            }
            "message.delete" -> mapMsg(o.getString("conv_id"), o.getString("id")) {
                // a deleted message also loses its body and the field that follows it
                it.copy(it.component1(), it.component2(), it.component3(), it.component4(), null, null, deleted = true)
            }
            "reaction" -> mapMsg(o.getString("conv_id"), o.getString("message_id")) { m ->
                val uid = o.getString("user_id"); val emoji = str(o, "emoji")
                // Keeps one reaction per user: the sender's old one is removed, and a null emoji
                // leaves it removed.
                m.copy(reactions = m.reactions.filter { it.userId != uid } +
                    (if (emoji != null) listOf(Reaction(uid, emoji)) else emptyList()))
            }
            "poll.update" -> mapMsg(o.getString("conv_id"), o.getString("message_id")) { m ->
                val poll = parsePoll(o.getJSONObject("poll"))
                // Only an update caused by the signed-in user replaces myVotes; otherwise the
                // previous selection is kept.
                val uid = o.getString("user_id")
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
                // The delivery mark only grows, as in loadMessages.
                peerDeliv[c] = maxOf(peerDeliv[o.getString("conv_id")] ?: 0L, o.optLong("at", 0))
            }
            "read" -> {
                val u = o.getString("user_id")
                // Own read events are ignored; a missing time uses the current clock.
                if (u != me?.id) peerRead[o.getString("conv_id")] = o.optLong("at", System.currentTimeMillis())
            }
            "typing" -> {
                val u = o.getString("user_id")
                if (u != me?.id) {
                    val c = o.getString("conv_id")
                    // Each typing event extends the indicator to 4000 ms from now.
                    val until = System.currentTimeMillis() + 4000
                    typingUntil[c] = until
                    // The check after 4200 ms removes the entry only if no later event extended
                    // it. Example: events at 0 and 2000 set 4000 and then 6000, so the check at
                    // 4200 keeps it.
                    viewModelScope.launch { delay(4200); if ((typingUntil[c] ?: 0L) <= System.currentTimeMillis()) typingUntil.remove(c) }
                }
            }
            "presence" -> presence[o.getString("user_id")] = o.optBoolean("online") to o.optLong("last_seen", 0L)
            "group.removed" -> {
                // Drops the conversation and closes it if it is open.
                val cid = o.optString("conv_id")
                convs.removeAll { it.id == cid }
                if (openConvId == cid) closeChat()
            }
        }
    }

    // ── sounds ─────────────────────────────────────────────────────────────
    internal fun play(id: Int) { if (sounds) soundPool.play(id, 1f, 1f, 1, 0, 1f) }

    // ── typing ─────────────────────────────────────────────────────────────
    fun onTyping() {
        // Example: keystrokes at 0, 1000 and 3000 ms send signals at 0 and 3000 only.
        val cid = openConvId ?: return
        val now = System.currentTimeMillis()
        if (now - typingSentAt > 2500) { typingSentAt = now; viewModelScope.launch { appVmOnTyping(cid) } }
    }

    // ── stories ──────────────────────────────────────────────────────────────
    fun loadStories() {
        viewModelScope.launch {
            // Errors are ignored and keep the previous lists.
            try { val pair = Api.stories(); storiesMine = pair.first; storiesFeed = pair.second } catch (_: ApiError) {}
        }
    }

    /** Opens the story viewer on the i-th group of the feed. */
    fun openStory(i: Int) { storyMineMode = false; storyOpen = storiesFeed to i }

    /** A view that lands after the viewer has closed (and reloaded) reloads again, so the strip shows it seen. */
    fun markStorySeen(s: Story) { viewModelScope.launch { markStorySeenRemote(s); if (storyOpen == null) loadStories() } }

    /**
     * These hand off to story helpers with the same arguments.
     */
    fun deleteStory(s: Story) { viewModelScope.launch { deleteStoryAction(s, this@AppVm) } }
    fun postTextStory(text: String, bg: String) { viewModelScope.launch { runPostTextStory(text, bg) } }
    fun postPhotoStory(uri: Uri, caption: String) { viewModelScope.launch { runPostPhotoStory(caption, uri) } }

    /**
     * Loads account details into acct.
     */
    fun loadAccount() {
        viewModelScope.launch {
            try { acct = Api.account() } catch (e: ApiError) { error = e.message }
        }
    }
    fun saveProfile(username: String, bio: String, links: Map<String, String>) {
        viewModelScope.launch {
            // Blank link values are dropped before saving.
            val clean = links.filterValues { it.isNotBlank() }
            try { me = Api.saveProfile(username, bio, clean); error = null; notice = Str.t("profile_saved") } catch (e: ApiError) { error = e.message }
        }
    }
    fun findUsername(n: String) {
        // Trims and drops one leading "@": "  @bob " becomes "bob".
        val u = n.trim().removePrefix("@")
        if (u.isEmpty()) { error = Str.t("enter_a_username"); return }
        viewModelScope.launch { findUsernameAction(u, this@AppVm) }
    }

    fun exportData(ctx: Context) {
        // Hands the context and this model to exportDataAction.
        viewModelScope.launch { exportDataAction(ctx, this@AppVm) }
    }

    fun deleteAccount() {
        // Logs out only after the server confirms the deletion.
        viewModelScope.launch { try { Api.deleteAccount(); logout() } catch (e: ApiError) { error = e.message } }
    }

    fun createPoll(q: String, opts: List<String>, multi: Boolean) {
        // Polls need an open chat.
        val cid = openConvId ?: return
        viewModelScope.launch { createPollAction(cid, q, opts, multi, this@AppVm) }
    }
    /** A tap on option i: toggles it in a multi-answer poll, picks it alone otherwise. */
    fun vote(m: Msg, i: Int) { val p = m.poll ?: return; votePoll(m, if (p.multi) (if (i in p.myVotes) p.myVotes - i else p.myVotes + i) else listOf(i)) }

    fun votePoll(m: Msg, sel: List<Int>) {
        // Both launch the poll helper for the message.
        viewModelScope.launch { runVotePoll(m, sel) }
    }
    fun closePoll(m: Msg) {
        viewModelScope.launch { runClosePoll(m) }
    }

    /** Shows the message as pending in the open chat right away, then sends it. */
    private fun sendMsg(type: String, body: String?, media: String?, dur: Long, viewOnce: Boolean = false) {
        // Needs an open chat. The reply target is consumed here, so it applies to exactly one
        // message.
        val cid = openConvId ?: return
        val reply = replyTo?.id; replyTo = null
        // A fresh UUID serves as the local id; onEvent later drops the local copy whose id matches
        // the server's client_id.
        val id = UUID.randomUUID().toString()
        put(Msg(id, cid, me!!.id, type, body, media, dur, reply, System.currentTimeMillis(), null, false, emptyList(), pending = true, viewOnce = viewOnce))
        // The send sound plays as soon as the message is queued, before the network call.
        play(sendSnd)
        viewModelScope.launch { AppVmSendMsg(cid, type, body, media, dur, reply, id, viewOnce, this@AppVm)() }
    }

    /** Persist unsent messages so they survive app death. */
    fun saveOutbox() {
        // Collects every pending message across all chats and overwrites the saved outbox; with
        // none pending, an empty array is saved.
        val arr = JSONArray()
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
        runCatching {
            // Any parse failure stops the restore; messages already put stay in place.
            val arr = JSONArray(prefs.outbox)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // put upserts by id, so restoring twice does not duplicate.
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
    /** Try to deliver pending messages; stops at the first failure so order holds. */
    fun flushOutbox() {
        // Only one chain runs at a time and only with a token. The oldest pending message across
        // all chats goes first.
        if (flushing || Api.token == null) return
        val next = chats.values.flatten()
            .filter { it.pending }
            .minByOrNull { it.createdAt } ?: return
        flushing = true
        // Sends with the message's own id; flushOutboxItem clears the flag and goes on to the next.
        viewModelScope.launch { flushOutboxItem(next) }
    }

    /**
     * Sent as a forwarded message with a new id and no reply; on success the copy is put in the
     * target chat.
     */
    fun forwardMessage(m: Msg, targetConvId: String) {
        forwarding = null
        viewModelScope.launch {
            try {
                val c = Api.send(targetConvId, m.type, m.body, m.mediaUrl, m.durationMs, null,
                    UUID.randomUUID().toString(), true)
                put(c)
                error = null; notice = Str.t("forwarded")
            } catch (e: ApiError) { error = e.message }
        }
    }
    fun sendText(t: String) {
        // Trimmed text; empty input is ignored.
        val s = t.trim(); if (s.isEmpty()) return
        // Edits take the same path: the local copy is updated first, then the edit is sent.
        editing?.let { tgt ->
            editing = null
            // Local copy edited first with a local edit time.
            mapMsg(tgt.convId, tgt.id) { it.copy(body = s, editedAt = System.currentTimeMillis()) }
            viewModelScope.launch { sendText(this@AppVm, tgt, s) }
            return
        }
        // Otherwise a new text message goes out through the pending path.
        sendMsg("text", s, null, 0)
    }

    /** Cached link-preview metadata keyed by url (null/absent = none). */
    val linkPrev: SnapshotStateMap<String, JSONObject?> = mutableStateMapOf()

    // -- media -------------------


    fun sendImage(uri: Uri, viewOnce: Boolean) {
        // The chat id is captured first; openConvId is set back to it before sending, so the image
        // goes to the chat where it was picked.
        val cid = openConvId ?: return
        viewModelScope.launch {
            try { val bytes = withContext(Dispatchers.IO) { compress(uri) }
            val media = Api.upload(bytes, "image/jpeg")
            openConvId = cid
            sendMsg("image", null, media, 0, viewOnce) }
            catch (e: ApiError) { error = e.message } catch (e: Exception) { error = Str.t("could_not_read_that_image") }
        }
    }

    /** Downscale to ≤ maxDim px and return JPEG bytes for upload. */
    internal fun compress(uri: Uri, maxDim: Float = 1280f): ByteArray {
        // Two passes: the first reads only the size, the second decodes with a power-of-two
        // sample. A null stream or failed decode throws, and callers catch it.
        val cr = getApplication<Application>().contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Example: 6000x4000 needs sample 4, because 6000 and 3000 exceed 2560 but 1500 does not,
        // so it decodes near 1500x1000.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2560) sample *= 2
        var bmp = cr.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })!!
        }
        val scale = maxDim / maxOf(bmp.width, bmp.height)
        // Continuing the example: scale 1280/1500 gives about 1280x853.
        if (scale < 1f) bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
        var q = 80; var out = ByteArrayOutputStream()
        while (true) {
            out = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, q, out)
            // Qualities tried are 80, 65, 50, 35, 20; the loop stops below 1,400,000 bytes or
            // after quality 20.
            if (out.size() < 1_400_000 || q <= 30) break; q -= 15
        }
        return out.toByteArray()
    }

    /** Fetch + cache a URL's preview metadata (once). */
    fun loadPreview(u: String) {
        // Any key present means loaded or in flight, so each URL is fetched once.
        if (u in linkPrev) return
        // null also means no preview.
        linkPrev[u] = null  // placeholder, in flight
        viewModelScope.launch { fetchPreview(u) }
    }

    /**
     * Videos over 25,000,000 bytes are rejected after reading. A missing duration sends 0, and the
     * type falls back to video/mp4.
     */
    fun sendVideo(uri: Uri) {
        val cid = openConvId ?: return
        viewModelScope.launch {
            try {
                val cr = getApplication<Application>().contentResolver
                val bytes = withContext(Dispatchers.IO) { cr.openInputStream(uri)?.use { it.readBytes() } }
                    ?: throw ApiError("read", Str.t("could_not_read_that_video"))
                if (bytes.size > 25_000_000) {
                    error = Str.t("video_too_big_max_25_mb")
                    return@launch
                }
                val mr = MediaMetadataRetriever()
                val dur = try {
                    mr.setDataSource(getApplication<Application>(), uri)
                    mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                } catch (e: Exception) {
                    0L
                } finally {
                    runCatching { mr.release() }
                }
                val type = cr.getType(uri) ?: "video/mp4"
                val media = Api.upload(bytes, type)
                openConvId = cid
                sendMsg("video", null, media, dur)
            } catch (e: ApiError) { error = e.message } catch (e: Exception) { error = Str.t("could_not_send_that_video") }
        }
    }

    /**
     * Records AAC at 32 kbps and 16 kHz to the same cache file each time. Any failure sets
     * recording false and returns false.
     */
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
            recStart = System.currentTimeMillis(); recording = true
            recWave = mutableListOf()
            recJob = viewModelScope.launch {
                while (true) {
                    // maxAmplitude is polled every 120 ms; an error counts as 0.
                    delay(120)
                    val amp = try { r.maxAmplitude } catch (e: Exception) { 0 }
                    recWave.add(amp)
                }
            }
            true
        } catch (e: Exception) {
            recording = false; error = Str.t("could_not_start_recording"); false
        }
    }
    /**
     * Stops the sampling job before the recorder.
     */
    fun stopRecord(send: Boolean) {
        recToggle = false
        recJob?.cancel(); recJob = null
        val r = recorder ?: return
        recorder = null; recording = false
        val dur = System.currentTimeMillis() - recStart
        // If stop fails, the recorder is released and nothing is sent.
        try { r.stop() } catch (e: Exception) { r.release(); return }
        r.release()
        val f = recFile ?: return
        // Clips under 700 ms, or with send false, are dropped.
        if (!send || dur < 700) return
        viewModelScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { f.readBytes() }
                // Files over 1,400,000 bytes are refused.
                if (bytes.size > 1_400_000) { error = Str.t("voice_message_too_long"); return@launch }
                val url = Api.upload(bytes, "audio/mp4")
                sendMsg("voice", waveCsv(recWave, 24), url, dur)
            } catch (e: ApiError) { error = e.message }
        }
    }

    /** Downsample raw maxAmplitude samples to n bars (4-100) for the waveform render. */
    private fun waveCsv(samples: List<Int>, n: Int): String? {
        if (samples.isEmpty()) return null
        val out = ArrayList<Int>(n)
        for (i in 0 until n) {
            val s = samples.size * i / n
            val e = (samples.size * (i + 1) / n).coerceAtMost(samples.size); val end = if (e <= s) (s + 1).coerceAtMost(samples.size) else e
            var mx = 0; for (k in s until end) mx = maxOf(mx, samples[k])
            // sqrt curve makes quiet speech visible
            out.add(maxOf(4, (kotlin.math.sqrt(mx / 32767f) * 100).toInt().coerceAtMost(100)))
        }
        return out.joinToString(",")
    }
    fun cycleSpeed() {
        // Cycles 1x to 1.5x to 2x and back to 1x.
        playSpeed = when { playSpeed < 1.5f -> 1.5f; playSpeed < 2f -> 2f; else -> 1f }
        // The new speed also applies to the current player; failures are ignored.
        player?.let { runCatching { it.playbackParams = it.playbackParams.setSpeed(playSpeed) } }
    }
    fun playPos(): Float { val p = player ?: return 0f
        // Fraction played, 0 when nothing plays or the call throws.
        return runCatching { p.currentPosition.toFloat() / p.duration }.getOrDefault(0f) }

    /**
     * Tapping the playing message stops it; another message replaces it.
     */
    fun togglePlay(m: Msg) {
        if (playingId == m.id) { stopPlay(); return }
        stopPlay()
        val url = m.mediaUrl ?: return
        try {
            val p = MediaPlayer()
            p.setDataSource(mediaUrl(url))
            // Speed is applied once prepared, then playback starts.
            p.setOnPreparedListener { runCatching { it.playbackParams = it.playbackParams.setSpeed(playSpeed) }; it.start() }
            p.setOnCompletionListener { stopPlay() }
            p.setOnErrorListener { _, _, _ -> stopPlay(); error = Str.t("could_not_play_this_voice_message"); true }
            p.prepareAsync(); player = p; playingId = m.id
        } catch (e: Exception) { stopPlay(); error = Str.t("could_not_play_this_voice_message") }
    }
    /**
     * Releases the player and clears the playing id.
     */
    private fun stopPlay() { player?.release(); player = null; playingId = null }

    /**
     * Files over 15,000,000 bytes are rejected. The name comes from the provider, and the type
     * defaults to application/octet-stream.
     */
    fun sendFile(uri: Uri) {
        val cid = openConvId ?: return
        viewModelScope.launch {
            try {
                val resolver = getApplication<Application>().contentResolver
                // Display name from the provider; stays "file" if the lookup fails.
                var name: String? = "file"
                val bytes = withContext(Dispatchers.IO) { resolver.openInputStream(uri)?.use { it.readBytes() } }
                    ?: throw ApiError("read", Str.t("could_not_read_that_file"))
                if (bytes.size > 15_000_000) { error = Str.t("file_too_big_max_15_mb"); return@launch }
                runCatching {
                    resolver.query(uri, null, null, null, null)?.use { c ->
                        val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (col >= 0 && c.moveToFirst()) name = c.getString(col)
                    }
                }
                val mime = resolver.getType(uri) ?: "application/octet-stream"
                val url = Api.upload(bytes, mime)
                openConvId = cid
                sendMsg("file", name, url, 0L)
            } catch (e: ApiError) { error = e.message }
            catch (e: Exception) { error = Str.t("could_not_send_that_file") }
        }
    }

    // Location ----------------------------------------------------------------------
    fun sendLocation(lat: Double, lon: Double) {
        // Locale.US keeps a dot separator with 6 decimals: 33.3152, 44.3661 gives
        // "33.315200,44.366100".
        val body = String.format(Locale.US, "%.6f,%.6f", lat, lon)
        sendMsg("location", body, null, 0L)
    }

    fun react(m: Msg, e: String?) {
        // Sending the same emoji as the current one removes it.
        val mine = m.reactions.firstOrNull { it.userId == me?.id }?.emoji
        val newEmoji = if (mine == e) null else e
        mapMsg(m.convId, m.id) { x -> applyReaction(newEmoji, this, x) }
        viewModelScope.launch { reactToMessage(m, newEmoji) }
    }

    /**
     * Private states backing the pinned, scheduled and notifPrefs properties.
     */
    private val pinnedState = mutableStateOf<Msg?>(null)
    private val scheduledState = mutableStateOf<List<SchedMsg>>(emptyList())
    private val notifPrefsState = mutableStateOf<Api.NotifPrefs?>(null)

    /** The pinned message of the open chat, if any. */
    var pinned: Msg?
        get() = pinnedState.value
        set(value) { pinnedState.value = value }

    /** Pin a message in a chat. */
    fun pin(m: Msg) {
        // Hands the message and this model to appVmPin.
        viewModelScope.launch { appVmPin(m, this@AppVm) }
    }

    fun unpin() {
        val cid = openConvId ?: return
        // Calls the suspend unpin for the open chat.
        viewModelScope.launch { unpin(cid) }
    }

    /** Queue a message to be sent at [at]. */
    fun scheduleMessage(body: String, at: Long, done: (Boolean) -> Unit) {
        // Reports false at once when no chat is open.
        val cid = openConvId ?: return done(false)
        viewModelScope.launch { AppVmScheduleMessage(cid, body, at, done)() }
    }

    /** Messages scheduled for later in the open chat. */
    var scheduled: List<SchedMsg>
        get() = scheduledState.value
        set(value) { scheduledState.value = value }

    fun loadScheduled() {
        val cid = openConvId ?: return
        // A failure shows an empty list.
        viewModelScope.launch { scheduled = runCatching { Api.scheduled(cid) }.getOrDefault(emptyList()) }
    }

    fun cancelScheduled(id: String) {
        // Removed locally before the server call.
        scheduled = scheduled.filter { it.id != id }
        viewModelScope.launch { runCancelScheduled(id) }
    }

    /** Report a message with a reason. */
    fun reportMessage(id: String, reason: String, done: (Boolean) -> Unit) {
        // done receives the outcome from runReportMessage.
        viewModelScope.launch { runReportMessage(id, reason, done) }
    }

    /** Delete a message. */
    fun delete(m: Msg) {
        // Mark it deleted locally first, then ask the server.
        mapMsg(m.convId, m.id) { it.copy(body = null, mediaUrl = null, deleted = true) }
        // Local deletion happens first, then deleteMsgAction.
        viewModelScope.launch { deleteMsgAction(m) }
    }

    fun chooseBg(key: String) {
        // Updates state and prefs together.
        bg = key
        prefs.bg = key
    }

    // Custom background: compress the image to a JPEG and store it as a local file.
    fun pickBgImage(uri: Uri) {
        // Compresses and writes on the IO dispatcher; the file name carries the current time, then
        // work switches to Main to apply it.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val b = compress(uri)
                val f = File(getApplication<Application>().filesDir, "bg_${System.currentTimeMillis()}.jpg")
                f.writeBytes(b)
                withContext(Dispatchers.Main) { appVmPickBgImage(this@AppVm, f) }
            } catch (e: Exception) {
                error = Str.t("could_not_use_that_image")
            }
        }
    }

    /** Sound preference, persisted in prefs. */
    fun chooseSounds(v: Boolean) {
        // Updates state and prefs together.
        sounds = v
        prefs.sounds = v
    }


    /** Notification preferences. */
    var notifPrefs: Api.NotifPrefs?
        get() = notifPrefsState.value
        set(value) { notifPrefsState.value = value }

    /** Load notification preferences from the server; failures are ignored. */
    fun loadNotifPrefs() {
        // Failures keep the previous value.
        viewModelScope.launch { runCatching { notifPrefs = Api.notifPrefs() } }
    }

    fun saveNotifPrefs(p: Api.NotifPrefs) {
        // Shown at once, then saved.
        notifPrefs = p
        viewModelScope.launch { AppVmSaveNotifPrefs(p, this@AppVm)() }
    }

    /** Pick a photo, upload it, and set it as the profile avatar. */
    fun pickAvatar(uri: Uri) {
        // Uploads the photo, sets it as the avatar and updates the cached user.
        viewModelScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) {
                    appVmPickAvatarBytes(this@AppVm, uri)
                }
                val url = Api.upload(bytes, "image/jpeg")
                me = Api.updateMe(avatar = url)
                prefs.userJson = userJson(me!!)
            } catch (e: ApiError) { error = e.message }
            catch (e: Exception) { error = Str.t("could_not_use_that_photo") }
        }
    }

    fun loadStickers() {
        viewModelScope.launch {
            // Replaces the tray on success; failures are ignored.
            try { val list = Api.stickers(); stickers.clear(); stickers.addAll(list) } catch (_: ApiError) {}
        }
    }

    // ---------- stickers ----------

    fun addSticker(bs: ByteArray, mime: String, animated: Boolean, done: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                // The limit is checked before uploading.
                if (stickers.size >= STICKER_TRAY_MAX) throw ApiError("tray_full", Str.t("your_sticker_tray_is_full_60_delete_one_firs"))
                val url = Api.upload(bs, mime, "sticker")
                Api.addSticker(url, animated)
                loadStickers()
                done(true)
            } catch (e: ApiError) { error = e.message; done(false) }
        }
    }

    fun deleteSticker(s: Sticker) {
        // Removed locally first.
        stickers.remove(s)
        viewModelScope.launch {
            deleteStickerAction(s)
        }
    }

    /**
     * Sends an existing sticker URL.
     */
    fun sendSticker(url: String) = sendMsg("sticker", null, url, 0)
    fun saveStickerFromChat(m: Msg) {
        // Needs the message's media URL.
        val src = m.mediaUrl ?: return
        viewModelScope.launch { AppVmSaveStickerFromChat(src, this@AppVm)() }
    }

    // ---------- name ----------
    fun saveName(n: String) {
        viewModelScope.launch {
            // The name is trimmed; the cached user is updated.
            try { val u = Api.updateMe(n.trim()); me = u; prefs.userJson = userJson(me!!) } catch (e: ApiError) { error = e.message }
        }
    }

    override fun onCleared() {
        // Releases realtime, sounds, player and recorder.
        realtime.stop(); soundPool.release(); player?.release(); recorder?.release()
    }

    /**
     * Kotlin runs initializers and init blocks in source order, so this block stays last in the
     * class: startSession then finds realtime, soundPool and every other field already set.
     */
    init {
        // Restore the saved session
        prefs.token?.let { token ->
            Api.token = token
            // The cached user shows at once; a parse failure leaves it null until startSession
            // reloads it.
            prefs.userJson?.let { runCatching { me = parseUser(JSONObject(it)) } }
            // Starts realtime, reloads the user and flushes the outbox.
            startSession()
        }
    }
}
