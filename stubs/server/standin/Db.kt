// Stand-in for the iEra chat server (not the real backend): the in-memory state behind one lock, the JSON
// shapes the client's parsers read, and the rules shared by several endpoints (membership, blocks, privacy,
// sending a message, leaving a group, deleting an account).
package standin

import fi.iki.elonen.NanoHTTPD.Response.Status
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** An error answered as {"error": code, "message": message}. */
internal class Fail(val status: Status, val code: String, message: String) : Exception(message)

internal fun bad(msg: String = "Bad request"): Nothing = throw Fail(Status.BAD_REQUEST, "bad_request", msg)
internal fun notFound(msg: String = "Not found"): Nothing = throw Fail(Status.NOT_FOUND, "not_found", msg)
internal fun forbidden(code: String, msg: String): Nothing = throw Fail(Status.FORBIDDEN, code, msg)

internal class SUser(val id: String, var phone: String, var name: String, var lang: String, val createdAt: Long, val inviterId: String?) {
    var avatar: String? = null
    var username: String? = null
    var bio: String? = null
    var links = LinkedHashMap<String, String>()
    var lastSeenAud = "everyone"
    var photoAud = "everyone"
    var readReceipts = true
    var typingOn = true
    var groupAddAud = "everyone"
    val notif = JSONObject()
    val blocked = LinkedHashMap<String, Long>()
    val locked = LinkedHashSet<String>()
    val pushTokens = ArrayList<String>()
    val stickers = ArrayList<SSticker>()
    val starred = LinkedHashMap<String, Long>()
    var premium = false
    var lastSeen = createdAt
}

internal class SSticker(val id: String, val url: String, val animated: Boolean)
internal class SSession(val id: String, val token: String, val userId: String, val device: String, val createdAt: Long) {
    var lastActive = createdAt
}

internal class SMember(var role: String) {
    var readAt = 0L
    var delivAt = 0L
    var pinned = false
    var archived = false
    var mutedUntil: Long? = null
}

/** kind: "dm", "group" or "channel". A group's and a channel's id is its conversation id. */
internal class SConv(val id: String, val kind: String, val createdAt: Long) {
    val members = LinkedHashMap<String, SMember>()
    val msgs = ArrayList<SMsg>()
    val byClientId = HashMap<String, SMsg>()
    var name = ""
    var description: String? = null
    var avatar: String? = null
    var onlyAdmins = false
    var handle: String? = null
    var pinnedMsg: String? = null
}

internal class SPoll(val question: String, val options: List<String>, val multi: Boolean) {
    var closed = false
    val votes = LinkedHashMap<String, List<Int>>()
}

internal class SMsg(
    val id: String, val convId: String, val senderId: String, val type: String, var body: String?, var media: String?,
    val durationMs: Long, val replyTo: String?, val createdAt: Long, val forwarded: Boolean, val viewOnce: Boolean,
    val poll: SPoll?,
) {
    var editedAt: Long? = null
    var deleted = false
    var viewedAt: Long? = null
    val reactions = LinkedHashMap<String, String>()
}

internal class SStory(val id: String, val userId: String, val kind: String, val text: String?, val bg: String?, val media: String?, val createdAt: Long) {
    val viewers = LinkedHashSet<String>()
}

internal class SListing(
    val id: String, val sellerId: String, val title: String, val descr: String?, val price: Long?, val gov: String?,
    val cat: String?, val photo: String?, val createdAt: Long,
) {
    var sold = false
    var removed = false
}

internal class SPack(val id: String, val name: String, val description: String, val stickers: List<Pair<String, Boolean>>) {
    val addedBy = LinkedHashSet<String>()
}

internal class SMedia(val bytes: ByteArray, val mime: String)

/** A login or phone-change code sent for [phone]; [userId] is set for a phone change. */
internal class SPending(val nonce: String, val phone: String, val code: String, var expires: Long, val userId: String?) {
    var attempts = 0
    var signupToken: String? = null
}

internal class SSched(val id: String, val convId: String, val senderId: String, val body: String, val sendAt: Long)

internal object Db {
    const val CODE_TTL = 10 * 60_000L
    const val MAX_ATTEMPTS = 5
    const val STORY_TTL = 24 * 3600_000L
    const val TRAY_MAX = 60

    private val lock = Any()
    private val rnd = SecureRandom()
    private val after = ArrayList<() -> Unit>()
    private var msgSeq = 0L

    val users = LinkedHashMap<String, SUser>()
    val sessions = LinkedHashMap<String, SSession>()   // by token
    val convs = LinkedHashMap<String, SConv>()
    val msgs = HashMap<String, SMsg>()
    val dms = HashMap<String, String>()                 // "a|b" (sorted ids) -> conversation id
    val stories = LinkedHashMap<String, SStory>()
    val listings = LinkedHashMap<String, SListing>()
    val packs = LinkedHashMap<String, SPack>()
    val media = ConcurrentHashMap<String, SMedia>()
    val pending = HashMap<String, SPending>()
    val lastCodes = ConcurrentHashMap<String, String>()
    val scheduled = LinkedHashMap<String, SSched>()
    val reports = HashSet<String>()

    /** Runs [block] under the lock; the realtime sends and socket closes it queued go out after the lock is released. */
    fun <T> tx(block: () -> T): T {
        val queued = ArrayList<() -> Unit>()
        try {
            return synchronized(lock) {
                try { block() } finally { queued += after; after.clear() }
            }
        } finally {
            for (a in queued) runCatching { a() }
        }
    }

    fun emit(to: Collection<String>, ev: JSONObject) { val t = to.toList(); after += { Hub.send(t, ev) } }
    fun closeSockets(sessionId: String) { after += { Hub.closeSession(sessionId) } }

    fun now() = System.currentTimeMillis()
    fun hex(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    fun rid(prefix: String) = prefix + hex(8)
    fun code() = "%06d".format(rnd.nextInt(1_000_000))
    /** Fixed width, so ids sort as strings in creation order. */
    fun nextMsgId() = "m%015d".format(++msgSeq)

    fun auth(header: String?): SSession {
        val t = header?.trim()?.let { Regex("(?i)^bearer\\s+(\\S+)$").find(it)?.groupValues?.get(1) }
        val s = t?.let { sessions[it] } ?: throw Fail(Status.UNAUTHORIZED, "unauthorized", "Please sign in again.")
        s.lastActive = now()
        users[s.userId]?.lastSeen = s.lastActive
        return s
    }

    fun user(id: String?): SUser = id?.let { users[it] } ?: notFound("No such user")
    fun byPhone(phone: String) = users.values.firstOrNull { it.phone == phone }
    fun byUsername(n: String) = users.values.firstOrNull { it.username.equals(n, ignoreCase = true) }
    fun conv(id: String): SConv = convs[id] ?: notFound("No such chat")
    fun member(c: SConv, uid: String): SMember = c.members[uid] ?: forbidden("not_member", "You are not in this chat")
    fun isAdmin(c: SConv, uid: String) = c.members[uid]?.role.let { it == "owner" || it == "admin" }
    fun requireAdmin(c: SConv, uid: String) { member(c, uid); if (!isAdmin(c, uid)) forbidden("not_admin", "Only admins can do that") }

    fun dmKey(a: String, b: String) = if (a < b) "$a|$b" else "$b|$a"
    fun findDm(a: String, b: String) = dms[dmKey(a, b)]?.let { convs[it] }
    fun blockedEither(a: String, b: String) = users[a]?.blocked?.containsKey(b) == true || users[b]?.blocked?.containsKey(a) == true
    /** Users who share a chat (not a channel) with [uid]. */
    fun related(uid: String) = convs.values.filter { it.kind != "channel" && uid in it.members }.flatMap { it.members.keys }.toSet() - uid

    /** Privacy audience check: everyone / contacts (people [owner] has a chat with) / nobody. */
    fun visible(aud: String, owner: String, viewer: String?) = owner == viewer || when (aud) {
        "nobody" -> false
        "contacts" -> viewer != null && findDm(owner, viewer) != null
        else -> true
    }

    fun canAdd(adder: String, target: String): Boolean {
        val t = users[target] ?: return false
        return !blockedEither(adder, target) && visible(t.groupAddAud, target, adder)
    }

    fun mediaUrl(file: String) = ChatServer.base + "/media/" + file

    // ----- JSON shapes -----
    fun userJson(u: SUser, viewer: String?): JSONObject = JSONObject().put("id", u.id).put("display_name", u.name)
        .put("avatar_url", if (visible(u.photoAud, u.id, viewer)) u.avatar else null)
        .put("username", u.username).put("bio", u.bio).put("links", JSONObject(u.links as Map<*, *>)).put("lang", u.lang)

    fun pollJson(p: SPoll, viewer: String?): JSONObject {
        val opts = JSONArray()
        p.options.forEachIndexed { i, t -> opts.put(JSONObject().put("text", t).put("count", p.votes.values.count { i in it })) }
        return JSONObject().put("question", p.question).put("options", opts).put("multi", p.multi).put("closed", p.closed)
            .put("total_voters", p.votes.size).put("my_votes", JSONArray(viewer?.let { p.votes[it] }.orEmpty()))
    }

    fun msgJson(m: SMsg, viewer: String?): JSONObject {
        val o = JSONObject().put("id", m.id).put("conv_id", m.convId).put("sender_id", m.senderId).put("type", m.type)
            .put("created_at", m.createdAt).put("deleted", m.deleted).put("forwarded", m.forwarded).put("view_once", m.viewOnce)
            .put("reply_to", m.replyTo).put("edited_at", m.editedAt).put("viewed_at", m.viewedAt)
        if (!m.deleted) {
            o.put("body", m.body)
            // A view-once photo is gone for everyone but its sender once it has been opened.
            if (!(m.viewOnce && m.viewedAt != null && viewer != m.senderId)) o.put("media_url", m.media)
        }
        if (m.durationMs > 0) o.put("duration_ms", m.durationMs)
        val rx = JSONArray()
        m.reactions.forEach { (u, e) -> rx.put(JSONObject().put("user_id", u).put("emoji", e)) }
        o.put("reactions", rx)
        m.poll?.let { o.put("poll", pollJson(it, viewer)) }
        return o
    }

    fun groupJson(c: SConv, viewer: String?): JSONObject = JSONObject().put("id", c.id).put("name", c.name)
        .put("description", c.description).put("avatar_url", c.avatar).put("only_admins_send", c.onlyAdmins)
        .put("member_count", c.members.size).put("my_role", viewer?.let { c.members[it] }?.role).put("kind", c.kind).put("handle", c.handle)

    /** The other user of a DM; for a group or channel a user-shaped stand-in made of the chat's name and picture. */
    fun peerJson(c: SConv, viewer: String): JSONObject {
        if (c.kind == "dm") return userJson(user(c.members.keys.firstOrNull { it != viewer } ?: viewer), viewer)
        return JSONObject().put("id", c.id).put("display_name", c.name).put("avatar_url", c.avatar)
    }

    fun lastAt(c: SConv) = c.msgs.lastOrNull()?.createdAt ?: c.createdAt

    fun convJson(c: SConv, viewer: String): JSONObject {
        val mem = member(c, viewer)
        val o = JSONObject().put("id", c.id).put("peer", peerJson(c, viewer))
            .put("last_message", c.msgs.lastOrNull()?.let { msgJson(it, viewer) })
            .put("unread", c.msgs.count { it.senderId != viewer && !it.deleted && it.createdAt > mem.readAt })
            .put("last_message_at", lastAt(c)).put("pinned", mem.pinned).put("muted_until", mem.mutedUntil)
        if (c.kind != "dm") o.put("group", groupJson(c, viewer))
        return o
    }

    fun storyJson(s: SStory, viewer: String) = JSONObject().put("id", s.id).put("kind", s.kind).put("text", s.text)
        .put("bg", s.bg).put("media_url", s.media).put("created_at", s.createdAt).put("seen", viewer in s.viewers)
        .put("view_count", s.viewers.size)

    fun listingJson(l: SListing, viewer: String) = JSONObject().put("id", l.id).put("title", l.title).put("descr", l.descr)
        .put("price", l.price).put("governorate", l.gov).put("category", l.cat).put("photo_url", l.photo)
        .put("created_at", l.createdAt).put("mine", l.sellerId == viewer)
        .put("seller", JSONObject().put("id", l.sellerId).put("display_name", users[l.sellerId]?.name ?: ""))

    fun privacyJson(u: SUser) = JSONObject().put("last_seen_aud", u.lastSeenAud).put("photo_aud", u.photoAud)
        .put("read_receipts", if (u.readReceipts) 1 else 0).put("typing_indicators", if (u.typingOn) 1 else 0)
        .put("group_add_aud", u.groupAddAud)

    fun notifJson(u: SUser): JSONObject {
        val n = u.notif
        return JSONObject().put("enabled", n.optBoolean("enabled", true)).put("preview", n.optBoolean("preview", true))
            .put("name_only", n.optBoolean("name_only", false)).put("sound", n.optString("sound", "default"))
            .put("vibration", n.optBoolean("vibration", true))
            .put("quiet_start", if (n.isNull("quiet_start")) null else n.optString("quiet_start"))
            .put("quiet_end", if (n.isNull("quiet_end")) null else n.optString("quiet_end"))
            .put("tz_offset", n.optInt("tz_offset", 0))
    }

    // ----- shared actions -----
    fun newConv(kind: String): SConv = SConv(rid("c"), kind, now()).also { convs[it.id] = it }

    fun newSession(u: SUser, device: String?): SSession {
        val s = SSession(rid("s"), hex(24), u.id, device?.takeIf { it.isNotBlank() } ?: "Unknown device", now())
        sessions[s.token] = s
        return s
    }

    fun login(u: SUser, device: String?): JSONObject =
        JSONObject().put("token", newSession(u, device).token).put("user", userJson(u, u.id))

    fun revoke(s: SSession) { sessions.remove(s.token); closeSockets(s.id) }

    /** Issues a 6-digit code for [phone]; "delivered" on stdout and kept for [ChatServer.lastCode] and /dev/code. */
    fun newCode(phone: String, userId: String?): SPending {
        val p = SPending(rid("n") + hex(8), phone, code(), now() + CODE_TTL, userId)
        pending[p.nonce] = p
        lastCodes[phone] = p.code
        println("login code for $phone: ${p.code}")
        return p
    }

    fun codeUrl(p: SPending) = ChatServer.base + "/dev/code?nonce=" + p.nonce

    /** Checks a code: unknown or stale nonces are "expired"; too many wrong tries end it with "too_many". */
    fun checkCode(nonce: String?, code: String?, userId: String?): SPending {
        val p = nonce?.let { pending[it] }
        if (p == null || p.userId != userId || now() > p.expires) {
            if (p != null && p.userId == userId) pending.remove(p.nonce)
            throw Fail(Status.GONE, "expired", "This code has expired. Please start again.")
        }
        if (code?.trim() != p.code) {
            if (++p.attempts >= MAX_ATTEMPTS) {
                pending.remove(p.nonce)
                throw Fail(Status.TOO_MANY_REQUESTS, "too_many", "Too many wrong codes. Please start again.")
            }
            throw Fail(Status.BAD_REQUEST, "bad_code", "Wrong code. Please try again.")
        }
        return p
    }

    /** Sends a message as [uid] with the membership, only-admins and block checks; every member hears message.new. */
    fun send(
        c: SConv, uid: String, type: String, body: String?, mediaUrl: String?, durationMs: Long = 0, replyTo: String? = null,
        forwarded: Boolean = false, viewOnce: Boolean = false, clientId: String? = null, poll: SPoll? = null,
    ): SMsg {
        member(c, uid)
        if (c.kind != "dm" && c.onlyAdmins && !isAdmin(c, uid)) forbidden("not_admin", "Only admins can send messages")
        if (c.kind == "dm") c.members.keys.firstOrNull { it != uid }?.let {
            if (blockedEither(uid, it)) forbidden("blocked", "You can't message this person")
        }
        return post(c, uid, type, body, mediaUrl, durationMs, replyTo, forwarded, viewOnce, clientId, poll)
    }

    fun system(c: SConv, actor: String, text: String) = post(c, actor, "system", text, null)

    private fun post(
        c: SConv, uid: String, type: String, body: String?, mediaUrl: String?, durationMs: Long = 0, replyTo: String? = null,
        forwarded: Boolean = false, viewOnce: Boolean = false, clientId: String? = null, poll: SPoll? = null,
    ): SMsg {
        val m = SMsg(nextMsgId(), c.id, uid, type, body, mediaUrl, durationMs, replyTo, now(), forwarded, viewOnce, poll)
        c.msgs += m
        msgs[m.id] = m
        if (clientId != null) c.byClientId["$uid|$clientId"] = m
        c.members[uid]?.readAt = m.createdAt
        val ev = JSONObject().put("t", "message.new").put("message", msgJson(m, null))
        if (clientId != null) ev.put("client_id", clientId)
        emit(c.members.keys, ev)
        return m
    }

    /** A message the caller may see, with its chat. */
    fun visibleMsg(id: String, uid: String): Pair<SMsg, SConv> {
        val m = msgs[id] ?: notFound("No such message")
        val c = conv(m.convId)
        member(c, uid)
        return m to c
    }

    fun removeConv(c: SConv) {
        convs.remove(c.id)
        c.msgs.forEach { msgs.remove(it.id) }
        dms.values.remove(c.id)
        scheduled.values.removeAll { it.convId == c.id }
        users.values.forEach { it.locked.remove(c.id) }
    }

    /** [uid] leaves a group or channel; an owner hands the chat on, and an empty chat is dropped. */
    fun leave(c: SConv, uid: String) {
        val m = c.members.remove(uid) ?: return
        emit(listOf(uid), JSONObject().put("t", "group.removed").put("conv_id", c.id))
        users[uid]?.locked?.remove(c.id)
        scheduled.values.removeAll { it.convId == c.id && it.senderId == uid }
        if (c.members.isEmpty()) { removeConv(c); return }
        if (m.role == "owner") {
            val heir = c.members.values.firstOrNull { it.role == "admin" } ?: c.members.values.first()
            heir.role = "owner"
        }
        if (c.kind == "group") system(c, uid, "${users[uid]?.name ?: "Someone"} left")
    }

    fun deleteUser(u: SUser) {
        sessions.values.filter { it.userId == u.id }.forEach { revoke(it) }
        convs.values.filter { u.id in it.members }.toList().forEach { if (it.kind == "dm") removeConv(it) else leave(it, u.id) }
        stories.values.removeAll { it.userId == u.id }
        listings.values.removeAll { it.sellerId == u.id }
        scheduled.values.removeAll { it.senderId == u.id }
        users.values.forEach { it.blocked.remove(u.id) }
        packs.values.forEach { it.addedBy.remove(u.id) }
        users.remove(u.id)
    }

    fun presenceChanged(uid: String, online: Boolean) {
        val u = users[uid] ?: return
        u.lastSeen = now()
        val ev = JSONObject().put("t", "presence").put("user_id", uid).put("online", online).put("last_seen", u.lastSeen)
        emit(related(uid).filter { visible(u.lastSeenAud, uid, it) }, ev)
    }

    /** Posts the scheduled messages that are due, through the same path as a normal send. */
    fun runDue() {
        val due = scheduled.values.filter { it.sendAt <= now() }.sortedBy { it.sendAt }
        for (s in due) {
            scheduled.remove(s.id)
            val c = convs[s.convId] ?: continue
            runCatching { send(c, s.senderId, "text", s.body, null) }
        }
    }

    /** The sticker catalogue: one pack of solid shapes, drawn here as PNGs and kept in the media store. */
    fun seedPacks() {
        if (packs.isNotEmpty()) return
        val shapes = listOf(0xFFE53935.toInt(), 0xFF43A047.toInt(), 0xFF1E88E5.toInt(), 0xFFFB8C00.toInt())
        val urls = (0 until 16).map { i ->
            val file = hex(12) + ".png"
            media[file] = SMedia(Png.shape(128, shapes[i / 4], i), "image/png")
            mediaUrl(file) to false
        }
        packs["p_shapes"] = SPack("p_shapes", "Shapes", "Four plain shapes in four colours", urls)
    }
}
