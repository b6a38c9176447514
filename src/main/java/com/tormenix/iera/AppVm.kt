package com.tormenix.iera

import android.app.Application
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.SoundPool
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Job
import org.json.JSONObject

class AppVm(app: Application) : AndroidViewModel(app) {
    val prefs = Prefs(app)

    // UI language, restored from preferences
    var langLocal by mutableStateOf(prefs.lang)

    var me by mutableStateOf<User?>(null)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    val convs = mutableStateListOf<Conv>()
    val chats = mutableStateMapOf<String, List<Msg>>()
    // Read receipts per chat
    val peerRead = mutableStateMapOf<String, Long>()
    // Delivery receipts per chat
    val peerDeliv = mutableStateMapOf<String, Long>()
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
    var starredList by mutableStateOf<List<Starred>?>(null)
    // Active sessions and phone change state
    var sessions by mutableStateOf<List<SessionInfo>?>(null)
    var sessionsCurrentKnown by mutableStateOf(true)
    var phoneChg by mutableStateOf<PhoneChg?>(null)
    // Sticker packs
    var packs by mutableStateOf<List<StickerPack>?>(null)
    // Screen security flag
    var flagSecure by mutableStateOf(false)
    // App lock and per-chat unlock state
    var appUnlocked by mutableStateOf(false)
    var unlockedChats by mutableStateOf<Set<String>>(emptySet())
    // Pending passcode prompt
    var pinAsk by mutableStateOf<PinAsk?>(null)
    // Typing indicators per chat
    val typingUntil = mutableStateMapOf<String, Long>()
    private var typingSentAt = 0L

    // Navigation state
    var openConvId by mutableStateOf<String?>(null)
    var openPeer by mutableStateOf<User?>(null)
    var openGroup by mutableStateOf<Conv?>(null)
    var groupMembers by mutableStateOf<List<User>>(emptyList())
    var showGroupInfo by mutableStateOf(false)
    var showNewGroup by mutableStateOf(false)
    var showNewChannel by mutableStateOf(false)
    var showDiscover by mutableStateOf(false)
    var tab by mutableStateOf(0)
    var discoverList by mutableStateOf<List<Conv>?>(null)
    val newGroupSel = mutableStateListOf<User>()
    var showNewChat by mutableStateOf(false)
    var showSettings by mutableStateOf(false)
    var showAbout by mutableStateOf(false)

    /**
     * The wallpaper pref splits on commas, then on the first "=". For example, "c1=a,c2=b" gives
     * {c1→a, c2→b}. Pieces without "=" are skipped, an empty pref gives an empty map, and a
     * repeated key keeps its last value.
     */
    init {
        // Restore theme settings
        Th.mode = prefs.gs("th_mode", "dark")
        Th.theme = prefs.gs("th_theme", "midnight")
        Th.acc = prefs.gs("th_acc", "violet")
        Th.bubble = prefs.gs("th_bub", "rounded")
        Th.icon = prefs.gs("th_icon", "round")
        Th.anim = prefs.gs("th_anim", "full")
        // Per-chat wallpapers stored as comma-separated key=value pairs
        Th.perChat = prefs.gs("th_chatbg", "").split(",").filter { it.contains("=") }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
    }

    // Appearance (persisted)
    var bg by mutableStateOf(prefs.bg)
    var bgFile by mutableStateOf(prefs.bgFile)
    var sounds by mutableStateOf(prefs.sounds)

    // In-chat search
    var searchResults by mutableStateOf<List<Msg>>(emptyList())

    // Voice recording & playback
    var recording by mutableStateOf(false)
    var recToggle by mutableStateOf(false)
    private var recorder: MediaRecorder? = null
    private var recFile: File? = null
    /**
     * Only this class changes playingId, so it stays in step with player.
     */
    var playingId by mutableStateOf<String?>(null); private set
    private var player: MediaPlayer? = null
    // Reply, edit, reaction picker and forward state
    var replyTo by mutableStateOf<Msg?>(null)
    var editing by mutableStateOf<Msg?>(null)
    var reactPick by mutableStateOf<Msg?>(null)
    var forwarding by mutableStateOf<Msg?>(null)
    // Archive, in-chat search and marketplace
    val archivedConvs = mutableStateListOf<Conv>()
    var showArchived by mutableStateOf(false)
    var chatSearch by mutableStateOf<String?>(null)
    var chatSearchHits by mutableStateOf<List<Msg>>(emptyList())
    var showMarket by mutableStateOf(false)
    var marketItems by mutableStateOf<List<com.tormenix.iera.data.MarketItem>>(emptyList())
    var marketQ by mutableStateOf("")
    var marketGov by mutableStateOf("")
    var marketCat by mutableStateOf("")
    var marketBusy by mutableStateOf(false)
    // Marketplace photo and stickers
    var marketPhotoUrl by mutableStateOf<String?>(null)
    val stickers = mutableStateListOf<Sticker>()
    // Realtime connection; reports online state changes
    private val realtime = Realtime({ handleSync(it) }) { state ->
        online = state
        if (state) refresh()
    }
    /**
     * At most three sounds play at once. Further play requests go through SoundPool's stream
     * limit.
     */
    private val soundPool = SoundPool.Builder().setMaxStreams(3).setAudioAttributes(
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
    ).build()
    // Playback speed and recording waveform
    var playSpeed by mutableStateOf(1f)
    private var recStart = 0L
    private var recJob: Job? = null
    private var recWave: MutableList<Int> = mutableListOf()
    private var sendSnd = soundPool.load(app.resources.openRawResourceFd(R.raw.send_whoosh), 1)
    private var recvSnd = soundPool.load(app.resources.openRawResourceFd(R.raw.receive_pop), 1)
    private var flushing = false

    /**
     * Kotlin runs initializers and init blocks in source order. startSession runs after realtime
     * and soundPool exist, but while the fields declared below this block (tgStep onward) are
     * still unset.
     */
    init {
        // Restore the saved session
        prefs.token?.let { token ->
            Api.setToken(token)
            // A stored user record that fails to parse is dropped, leaving me null. The session
            // still starts with the saved token.
            prefs.userJson?.let { runCatching { me = parseUser(JSONObject(it)) } }
            startSession()
        }
    }

    // Phone verification state
    var tgStep by mutableStateOf(0)
    var tgNonce by mutableStateOf("")
    var tgUrl by mutableStateOf("")
    var tgPhone by mutableStateOf("")
    private var tgSignup = ""
    var tgVia by mutableStateOf("tg")
    var waEnabled by mutableStateOf(false)
    // Stories
    var storiesMine by mutableStateOf<List<Story>>(emptyList())
    var storiesFeed by mutableStateOf<List<Story>>(emptyList())
    var storyOpen by mutableStateOf<Story?>(null)
    var storyMineMode by mutableStateOf(false)
    var storyComposing by mutableStateOf(false)
    // Notice shown to the user
    var notice by mutableStateOf<String?>(null)
    var acct by mutableStateOf<JSONObject?>(null)
    var viewUser by mutableStateOf<User?>(null)
    // Link previews by URL
    val linkPrev = mutableStateMapOf<String, JSONObject>()
    var pinned by mutableStateOf<Msg?>(null)
    var scheduled by mutableStateOf<List<Msg>>(emptyList())
    var notifPrefs by mutableStateOf<JSONObject?>(null)

    // PIN is stored as a SHA-256 hex hash
    fun hasPin() = !prefs.pinHash.isNullOrEmpty()
    fun setPin(pin: String) {
        // The "iera-pin:" prefix and lowercase hex output must match verifyPin exactly. The digest
        // is 32 bytes, so the stored hash is 64 hex characters.
        val bytes = MessageDigest.getInstance("SHA-256").digest(("iera-pin:$pin").toByteArray())
        prefs.pinHash = bytes.joinToString("") { "%02x".format(it) }
    }
    fun verifyPin(pin: String): Boolean {
        val bytes = MessageDigest.getInstance("SHA-256").digest(("iera-pin:$pin").toByteArray())
        // With no PIN saved, pinHash is null or empty and never equals a 64-character digest, so
        // every attempt returns false.
        return bytes.joinToString("") { "%02x".format(it) } == prefs.pinHash
    }

}
