// Stand-in for the iEra chat server (not the real backend): the REST endpoints (auth, me, users, settings,
// chats and messages, groups and channels, stories, stickers, uploads, market), each run under Db's lock.
package standin

import fi.iki.elonen.NanoHTTPD.Response.Status
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object Routes {
    val all = ArrayList<Route>()

    private fun on(method: String, path: String, auth: Boolean = true, raw: Boolean = false, h: Call.() -> JSONObject) {
        all += Route(method, path, auth, raw, h)
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun arr(items: Iterable<JSONObject>) = JSONArray().also { a -> items.forEach { a.put(it) } }
    private fun strings(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.opt(it) as? String }
    private fun Call.device() = headers["user-agent"]
    private fun Call.flag(k: String, cur: Boolean) = when (val v = body.opt(k)) {
        is Boolean -> v
        is Number -> v.toInt() == 1
        else -> cur
    }

    private val PHONE = Regex("^\\+[1-9][0-9]{6,14}$")
    private val USERNAME = Regex("^[A-Za-z0-9_]{3,32}$")
    private val HANDLE = Regex("^[A-Za-z0-9_]{1,32}$")
    private val AUDIENCES = setOf("everyone", "contacts", "nobody")

    private fun Call.phoneArg(): String = s("phone")?.trim()?.takeIf { PHONE.matches(it) } ?: bad("Enter a valid phone number")

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun ext(mime: String) = when (mime.lowercase()) {
        "image/jpeg", "image/jpg" -> "jpg"; "image/png" -> "png"; "image/gif" -> "gif"; "image/webp" -> "webp"
        "video/mp4" -> "mp4"; "video/webm" -> "webm"; "video/3gpp" -> "3gp"; "audio/mp4", "audio/m4a", "audio/x-m4a" -> "m4a"
        "audio/mpeg" -> "mp3"; "audio/ogg" -> "ogg"; "application/pdf" -> "pdf"; "text/plain" -> "txt"; "application/zip" -> "zip"; "text/html" -> "html"
        else -> "bin"
    }

    init {
        auth(); me(); users(); settings(); chats(); messages(); groups(); stories(); stickers(); market()
    }

    // ----- 5.1 sign-in -----
    private fun auth() {
        on("POST", "/api/auth/tg/start", auth = false) {
            val p = Db.newCode(phoneArg(), null)
            JSONObject().put("nonce", p.nonce).put("bot_url", Db.codeUrl(p))
        }
        on("GET", "/api/auth/wa/config", auth = false) { JSONObject().put("enabled", true) }
        on("POST", "/api/auth/wa/start", auth = false) {
            val p = Db.newCode(phoneArg(), null)
            JSONObject().put("nonce", p.nonce).put("wa_url", Db.codeUrl(p))
        }
        on("POST", "/api/auth/tg/verify", auth = false) {
            val p = Db.checkCode(s("nonce"), s("code"), null)
            val u = Db.byPhone(p.phone)
            if (u != null) { Db.pending.remove(p.nonce); return@on Db.login(u, device()) }
            // A new number: the nonce stays for tg/complete, tied to this signup token.
            p.signupToken = p.signupToken ?: Db.hex(16)
            p.expires = Db.now() + Db.CODE_TTL
            JSONObject().put("needs_profile", true).put("signup_token", p.signupToken)
        }
        on("POST", "/api/auth/tg/complete", auth = false) {
            val p = s("nonce")?.let { Db.pending[it] }?.takeIf { it.userId == null && it.expires > Db.now() }
                ?: throw Fail(Status.GONE, "expired", "This code has expired. Please start again.")
            val st = p.signupToken ?: bad("Enter the code first")
            if (s("signup_token") != null && s("signup_token") != st) bad("This sign-up is no longer valid")
            val name = s("display_name")?.trim().orEmpty()
            if (name.isEmpty()) bad("Enter your name")
            Db.pending.remove(p.nonce)
            val u = Db.byPhone(p.phone) ?: run {
                val inviter = s("ref")?.trim()?.removePrefix("@")?.let { Db.byUsername(it) }
                val lang = if (s("lang") == "ar") "ar" else "en"
                SUser(Db.rid("u"), p.phone, name.take(64), lang, Db.now(), inviter?.id).also { Db.users[it.id] = it }
            }
            Db.login(u, device())
        }
    }

    // ----- 5.2 me, account, sessions, phone change -----
    private fun me() {
        on("GET", "/api/me") { JSONObject().put("user", Db.userJson(me, uid)) }
        on("PATCH", "/api/me") {
            val u = me
            if (body.has("display_name")) u.name = s("display_name")?.trim()?.takeIf { it.isNotEmpty() }?.take(64) ?: bad("Enter your name")
            if (body.has("avatar_url")) u.avatar = s("avatar_url")
            if (body.has("lang")) u.lang = if (s("lang") == "ar") "ar" else "en"
            if (body.has("username")) {
                val n = s("username")?.trim()?.removePrefix("@").orEmpty()
                if (!USERNAME.matches(n)) bad("A username has 3 to 32 letters, numbers or _")
                if (Db.byUsername(n).let { it != null && it.id != u.id }) throw Fail(Status.CONFLICT, "username_taken", "That username is taken")
                u.username = n
            }
            // The profile form always sends links; there an absent bio means no bio.
            if (body.has("links")) {
                u.bio = s("bio")?.trim()?.takeIf { it.isNotEmpty() }
                val l = body.optJSONObject("links") ?: JSONObject()
                u.links = LinkedHashMap<String, String>().also { m -> l.keys().forEach { k -> l.optString(k).trim().takeIf { it.isNotEmpty() }?.let { m[k] = it } } }
            }
            JSONObject().put("user", Db.userJson(u, uid))
        }
        on("DELETE", "/api/me") {
            if (s("confirm") != "DELETE") bad("Confirm with DELETE")
            Db.deleteUser(me)
            ok()
        }
        on("GET", "/api/me/account") {
            val u = me
            val counts = Db.users.values.mapNotNull { it.inviterId }.groupingBy { it }.eachCount()
            val mine = counts[uid] ?: 0
            val p = u.phone
            JSONObject().put("account", JSONObject().put("username", u.username ?: "").put("created_at", u.createdAt)
                .put("phone_masked", p.take(3) + "•".repeat(maxOf(0, p.length - 7)) + p.takeLast(4))
                .put("invite_link", ChatServer.base + "/invite/" + (u.username ?: u.id))
                .put("invite_count", mine).put("top_inviter", mine > 0 && mine == counts.values.maxOrNull()))
        }
        on("GET", "/api/me/export") {
            val u = me
            val myConvs = Db.convs.values.filter { uid in it.members }
            JSONObject().put("profile", Db.userJson(u, uid).put("phone", u.phone).put("created_at", u.createdAt))
                .put("privacy", Db.privacyJson(u)).put("notifications", Db.notifJson(u))
                .put("conversations", arr(myConvs.map { Db.convJson(it, uid) }))
                .put("messages", arr(myConvs.flatMap { c -> c.msgs.filter { it.senderId == uid && !it.deleted } }.map { Db.msgJson(it, uid) }))
                .put("stickers", arr(u.stickers.map { JSONObject().put("id", it.id).put("media_url", it.url).put("animated", it.animated) }))
                .put("stories", arr(Db.stories.values.filter { it.userId == uid }.map { Db.storyJson(it, uid) }))
                .put("listings", arr(Db.listings.values.filter { it.sellerId == uid && !it.removed }.map { Db.listingJson(it, uid) }))
                .put("sessions", arr(Db.sessions.values.filter { it.userId == uid }.map { JSONObject().put("device", it.device).put("created_at", it.createdAt) }))
        }
        on("GET", "/api/me/sessions") {
            val list = Db.sessions.values.filter { it.userId == uid }.map {
                JSONObject().put("id", it.id).put("device", it.device).put("created_at", it.createdAt)
                    .put("last_active", it.lastActive).put("current", it === sess)
            }
            JSONObject().put("sessions", arr(list)).put("current_known", true)
        }
        on("DELETE", "/api/me/sessions/{id}") {
            val s = Db.sessions.values.firstOrNull { it.id == p("id") && it.userId == uid } ?: notFound("No such device")
            Db.revoke(s)
            ok()
        }
        on("POST", "/api/me/sessions/revoke-others") {
            val others = Db.sessions.values.filter { it.userId == uid && it !== sess }
            others.forEach { Db.revoke(it) }
            JSONObject().put("revoked", others.size)
        }
        on("POST", "/api/me/phone/start") {
            val phone = phoneArg()
            if (phone == me.phone) bad("That is already your number")
            if (Db.byPhone(phone) != null) throw Fail(Status.CONFLICT, "phone_taken", "That number already has an account")
            val p = Db.newCode(phone, uid)
            JSONObject().put("nonce", p.nonce).put("bot_url", Db.codeUrl(p)).put("phone", phone)
        }
        on("POST", "/api/me/phone/verify") {
            val p = Db.checkCode(s("nonce"), s("code"), uid)
            Db.pending.remove(p.nonce)
            if (Db.byPhone(p.phone) != null) throw Fail(Status.CONFLICT, "phone_taken", "That number already has an account")
            me.phone = p.phone
            JSONObject().put("user", Db.userJson(me, uid))
        }
    }

    // ----- 5.3 users, contacts, presence -----
    private fun users() {
        on("GET", "/api/users/search") {
            val phone = q("phone")?.trim().orEmpty()
            JSONObject().put("users", arr(Db.users.values.filter { it.phone == phone }.map { Db.userJson(it, uid) }))
        }
        on("GET", "/api/users/by-username/{name}") {
            val u = Db.byUsername(p("name").trim().removePrefix("@")) ?: notFound("No one has that username")
            JSONObject().put("user", Db.userJson(u, uid)).put("me", u.id == uid)
        }
        on("GET", "/api/users/{id}/presence") {
            val u = Db.user(p("id"))
            if (!Db.visible(u.lastSeenAud, u.id, uid)) return@on JSONObject().put("online", false).put("last_seen", 0)
            JSONObject().put("online", Hub.online(u.id)).put("last_seen", u.lastSeen)
        }
        on("POST", "/api/contacts/match") {
            val hashes = strings(body.optJSONArray("hashes")).map { it.lowercase() }.toSet()
            val found = Db.users.values.filter { it.id != uid && sha256("+" + it.phone.filter(Char::isDigit)) in hashes }
            JSONObject().put("users", arr(found.map { Db.userJson(it, uid) }))
        }
    }

    // ----- 5.4 privacy, blocks, locked chats, notifications, push, premium -----
    private fun settings() {
        on("GET", "/api/privacy") { JSONObject().put("privacy", Db.privacyJson(me)) }
        on("PUT", "/api/privacy") {
            val u = me
            fun aud(k: String, cur: String) = s(k)?.let { if (it in AUDIENCES) it else bad("Unknown audience: $it") } ?: cur
            u.lastSeenAud = aud("last_seen_aud", u.lastSeenAud)
            u.photoAud = aud("photo_aud", u.photoAud)
            u.groupAddAud = aud("group_add_aud", u.groupAddAud)
            u.readReceipts = flag("read_receipts", u.readReceipts)
            u.typingOn = flag("typing_indicators", u.typingOn)
            ok()
        }
        on("GET", "/api/blocks") {
            val list = me.blocked.mapNotNull { (id, at) -> Db.users[id]?.let { JSONObject().put("user", Db.userJson(it, uid)).put("at", at) } }
            JSONObject().put("blocked", arr(list))
        }
        on("PUT", "/api/blocks") {
            val t = Db.user(s("blocked_id"))
            if (t.id == uid) bad("You can't block yourself")
            me.blocked.putIfAbsent(t.id, Db.now())
            ok()
        }
        on("DELETE", "/api/blocks") { s("blocked_id")?.let { me.blocked.remove(it) }; ok() }
        on("GET", "/api/locked-chats") { JSONObject().put("locked", JSONArray(me.locked.toList())) }
        on("PUT", "/api/locked-chats") {
            val c = Db.conv(s("conv_id") ?: bad("conv_id is missing"))
            Db.member(c, uid)
            me.locked += c.id
            ok()
        }
        on("DELETE", "/api/locked-chats") { s("conv_id")?.let { me.locked.remove(it) }; ok() }
        on("GET", "/api/notifications/prefs") { JSONObject().put("prefs", Db.notifJson(me)) }
        on("PUT", "/api/notifications/prefs") {
            val n = me.notif
            for (k in listOf("enabled", "preview", "name_only", "vibration")) if (body.has(k)) n.put(k, flag(k, true))
            s("sound")?.let { if (it !in setOf("default", "soft", "loud", "silent")) bad("Unknown sound"); n.put("sound", it) }
            for (k in listOf("quiet_start", "quiet_end")) if (body.has(k)) {
                val v = s(k)
                if (v != null && !Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$").matches(v)) bad("Quiet hours must look like 22:00")
                n.put(k, v ?: JSONObject.NULL)
            }
            if (body.has("tz_offset")) n.put("tz_offset", body.optInt("tz_offset"))
            ok()
        }
        on("POST", "/api/push/register") {
            s("token")?.takeIf { it.isNotBlank() }?.let { t -> if (t !in me.pushTokens) me.pushTokens += t }
            ok()
        }
        on("POST", "/api/push/unregister") { s("token")?.let { me.pushTokens.remove(it) }; ok() }
        on("GET", "/api/premium/interest") { JSONObject().put("interested", me.premium) }
        on("POST", "/api/premium/interest") { me.premium = true; ok() }
    }

    // ----- 5.5 conversations -----
    private fun chats() {
        on("GET", "/api/conversations") {
            val archived = q("archived") == "1"
            val list = Db.convs.values.filter { c -> c.members[uid]?.let { it.archived == archived } == true }
                .sortedByDescending { Db.lastAt(it) }.map { Db.convJson(it, uid) }
            JSONObject().put("conversations", arr(list))
        }
        on("POST", "/api/conversations") {
            val peer = Db.user(s("peer_id"))
            if (peer.id == uid) bad("You can't start a chat with yourself")
            if (peer.blocked.containsKey(uid)) forbidden("blocked", "You can't message this person")
            val c = Db.findDm(uid, peer.id) ?: Db.newConv("dm").also {
                it.members[uid] = SMember("member"); it.members[peer.id] = SMember("member")
                Db.dms[Db.dmKey(uid, peer.id)] = it.id
            }
            JSONObject().put("conversation", JSONObject().put("id", c.id).put("peer", Db.userJson(peer, uid)))
        }
        on("PUT", "/api/conversations/{id}/prefs") {
            val m = Db.member(Db.conv(p("id")), uid)
            if (body.has("pinned")) m.pinned = flag("pinned", m.pinned)
            if (body.has("archived")) m.archived = flag("archived", m.archived)
            if (body.has("muted_until")) m.mutedUntil = if (body.isNull("muted_until")) null else body.optLong("muted_until")
            ok()
        }
        on("GET", "/api/conversations/{id}/messages") {
            val c = Db.conv(p("id"))
            Db.member(c, uid)
            val before = q("before")?.toLongOrNull()
            val limit = (q("limit")?.toIntOrNull() ?: 60).coerceIn(1, 200)
            val list = c.msgs.filter { before == null || it.createdAt < before }.takeLast(limit)
            val others = c.members.filterKeys { it != uid }
            val read = others.filter { Db.users[it.key]?.readReceipts != false }.values.maxOfOrNull { it.readAt } ?: 0L
            val deliv = others.values.maxOfOrNull { maxOf(it.delivAt, it.readAt) } ?: 0L
            JSONObject().put("messages", arr(list.map { Db.msgJson(it, uid) }))
                .put("peer_last_read_at", read).put("peer_last_delivered_at", deliv)
        }
        on("GET", "/api/conversations/{id}/search") {
            val c = Db.conv(p("id"))
            Db.member(c, uid)
            val needle = q("q")?.trim().orEmpty()
            val hits = if (needle.isEmpty()) emptyList() else c.msgs.filter {
                !it.deleted && it.type in setOf("text", "file") && it.body?.contains(needle, ignoreCase = true) == true
            }
            JSONObject().put("messages", arr(hits.map { Db.msgJson(it, uid) }))
        }
        on("POST", "/api/conversations/{id}/read") {
            val c = Db.conv(p("id"))
            val m = Db.member(c, uid)
            val now = Db.now()
            m.readAt = now
            m.delivAt = maxOf(m.delivAt, now)
            if (me.readReceipts) Db.emit(c.members.keys - uid, JSONObject().put("t", "read").put("conv_id", c.id).put("user_id", uid).put("at", now))
            ok()
        }
        on("POST", "/api/messages/delivered") {
            val now = Db.now()
            val mine = strings(body.optJSONArray("message_ids")).take(100).mapNotNull { Db.msgs[it] }
                .filter { it.senderId != uid && Db.convs[it.convId]?.members?.containsKey(uid) == true }
            for ((convId, ms) in mine.groupBy { it.convId }) {
                val m = Db.convs[convId]!!.members[uid]!!
                m.delivAt = maxOf(m.delivAt, now)
                Db.emit(ms.map { it.senderId }.toSet() - uid, JSONObject().put("t", "messages.delivered").put("conv_id", convId).put("at", now))
            }
            ok()
        }
        on("POST", "/api/conversations/{id}/typing") {
            val c = Db.conv(p("id"))
            Db.member(c, uid)
            if (me.typingOn) Db.emit(c.members.keys - uid, JSONObject().put("t", "typing").put("conv_id", c.id).put("user_id", uid))
            ok()
        }
        on("POST", "/api/conversations/{id}/screenshot-alert") {
            val c = Db.conv(p("id"))
            Db.member(c, uid)
            Db.system(c, uid, "${me.name} took a screenshot")
            ok()
        }
        on("POST", "/api/conversations/{id}/pin") {
            val c = Db.conv(p("id"))
            Db.member(c, uid)
            val id = s("message_id")
            if (id != null && c.msgs.none { it.id == id && !it.deleted }) notFound("No such message")
            c.pinnedMsg = id
            ok()
        }
        on("GET", "/api/conversations/{id}/pin") {
            val c = Db.conv(p("id"))
            Db.member(c, uid)
            val m = c.pinnedMsg?.let { Db.msgs[it] }?.takeIf { !it.deleted }
            JSONObject().put("pinned", m?.let { Db.msgJson(it, uid) } ?: JSONObject.NULL)
        }
        fun schedJson(s: SSched) = JSONObject().put("id", s.id).put("body", s.body).put("send_at", s.sendAt)
        on("GET", "/api/conversations/{id}/schedule") {
            val c = Db.conv(p("id"))
            Db.member(c, uid)
            val list = Db.scheduled.values.filter { it.convId == c.id && it.senderId == uid }.sortedBy { it.sendAt }
            JSONObject().put("scheduled", arr(list.map { schedJson(it) }))
        }
        on("POST", "/api/conversations/{id}/schedule") {
            val c = Db.conv(p("id"))
            Db.member(c, uid)
            val text = s("body")?.trim().orEmpty()
            if (text.isEmpty()) bad("Type a message first")
            val at = body.optLong("send_at", 0)
            if (at <= Db.now()) throw Fail(Status.BAD_REQUEST, "too_soon", "Pick a time in the future")
            val s = SSched(Db.rid("sc"), c.id, uid, text, at)
            Db.scheduled[s.id] = s
            JSONObject().put("ok", true).put("scheduled", schedJson(s))
        }
        on("DELETE", "/api/schedule/{id}") {
            val s = Db.scheduled[p("id")]?.takeIf { it.senderId == uid } ?: notFound("No such scheduled message")
            Db.scheduled.remove(s.id)
            ok()
        }
        on("POST", "/api/reports") {
            val type = s("target_type") ?: bad("target_type is missing")
            val id = s("target_id") ?: bad("target_id is missing")
            val reason = s("reason")
            if (reason != null && reason !in setOf("spam", "abuse", "scam", "other")) bad("Unknown reason")
            when (type) {
                "message" -> Db.visibleMsg(id, uid)
                "user" -> Db.user(id)
                else -> bad("Unknown target type")
            }
            JSONObject().put("ok", true).put("duplicate", !Db.reports.add("$uid|$type|$id"))
        }
        on("GET", "/api/link-preview") {
            val url = q("url")?.trim() ?: bad("url is missing")
            // Fetches the page and reads its title and description. Pages on this machine answer;
            // with no internet here any other page fails as offline, and then there is no preview.
            val html = runCatching {
                (URI(url).toURL().openConnection() as HttpURLConnection).run {
                    connectTimeout = 3000; readTimeout = 3000
                    inputStream.use { String(it.readNBytes(200_000), Charsets.UTF_8) }
                }
            }.getOrNull() ?: return@on JSONObject()
            val o = JSONObject().put("url", url)
            Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                .find(html)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }?.let { o.put("title", it) }
            Regex("<meta[^>]+name=[\"']description[\"'][^>]+content=[\"']([^\"']*)", RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.get(1)?.let { o.put("description", it) }
            o
        }
    }

    // ----- 5.5 messages -----
    private fun messages() {
        on("POST", "/api/conversations/{id}/messages") {
            val c = Db.conv(p("id"))
            Db.member(c, uid)
            val cid = s("client_id")?.takeIf { it.isNotEmpty() }
            cid?.let { c.byClientId["$uid|$it"] }?.let { return@on JSONObject().put("message", Db.msgJson(it, uid)) }
            val type = s("type") ?: "text"
            val text = s("body")
            val media = s("media_url")
            var poll: SPoll? = null
            when (type) {
                "text" -> if (text.isNullOrBlank()) bad("Type a message first")
                "poll" -> {
                    val po = body.optJSONObject("poll") ?: bad("poll is missing")
                    val q = po.optString("question").trim()
                    val opts = strings(po.optJSONArray("options")).map { it.trim() }.filter { it.isNotEmpty() }
                    if (q.isEmpty() || opts.size < 2) bad("A poll needs a question and two options")
                    poll = SPoll(q, opts, po.optBoolean("multi"))
                }
                "image", "video", "voice", "file", "sticker" -> if (media == null) bad("media_url is missing")
            }
            val m = Db.send(c, uid, type, if (poll != null) poll.question else text, media, body.optLong("duration_ms", 0),
                s("reply_to"), body.optBoolean("forwarded"), body.optBoolean("view_once"), cid, poll)
            JSONObject().put("message", Db.msgJson(m, uid))
        }
        on("PATCH", "/api/messages/{id}") {
            val (m, c) = Db.visibleMsg(p("id"), uid)
            if (m.senderId != uid) forbidden("forbidden", "You can only edit your own messages")
            if (m.deleted || m.type != "text") bad("This message can't be edited")
            m.body = s("body")?.takeIf { it.isNotBlank() } ?: bad("Type a message first")
            m.editedAt = Db.now()
            Db.emit(c.members.keys, JSONObject().put("t", "message.edit").put("conv_id", c.id).put("id", m.id)
                .put("body", m.body).put("edited_at", m.editedAt))
            JSONObject().put("message", Db.msgJson(m, uid))
        }
        on("DELETE", "/api/messages/{id}") {
            val (m, c) = Db.visibleMsg(p("id"), uid)
            if (m.senderId != uid) forbidden("forbidden", "You can only delete your own messages")
            if (!m.deleted) {
                m.deleted = true; m.body = null; m.media = null
                if (c.pinnedMsg == m.id) c.pinnedMsg = null
                Db.emit(c.members.keys, JSONObject().put("t", "message.delete").put("conv_id", c.id).put("id", m.id))
            }
            ok()
        }
        on("PUT", "/api/messages/{id}/reaction") {
            val (m, c) = Db.visibleMsg(p("id"), uid)
            if (m.deleted) bad("This message was deleted")
            val emoji = s("emoji")?.takeIf { it.isNotEmpty() }
            if (emoji == null) m.reactions.remove(uid) else m.reactions[uid] = emoji
            Db.emit(c.members.keys, JSONObject().put("t", "reaction").put("conv_id", c.id).put("message_id", m.id)
                .put("user_id", uid).put("emoji", emoji))
            ok()
        }
        fun pollEvent(c: SConv, m: SMsg, p: SPoll, by: String) = Db.emit(c.members.keys, JSONObject().put("t", "poll.update")
            .put("conv_id", c.id).put("message_id", m.id).put("poll", Db.pollJson(p, by)).put("user_id", by)
            .put("votes", JSONArray(p.votes[by].orEmpty())))
        on("POST", "/api/messages/{id}/vote") {
            val (m, c) = Db.visibleMsg(p("id"), uid)
            val poll = m.poll?.takeIf { !m.deleted } ?: bad("This is not a poll")
            if (poll.closed) throw Fail(Status.CONFLICT, "poll_closed", "This poll is closed")
            val a = body.optJSONArray("options") ?: JSONArray()
            var sel = (0 until a.length()).map { a.optInt(it, -1) }.filter { it in poll.options.indices }.distinct()
            if (!poll.multi) sel = sel.take(1)
            if (sel.isEmpty()) poll.votes.remove(uid) else poll.votes[uid] = sel
            pollEvent(c, m, poll, uid)
            JSONObject().put("poll", Db.pollJson(poll, uid))
        }
        on("POST", "/api/messages/{id}/close-poll") {
            val (m, c) = Db.visibleMsg(p("id"), uid)
            val poll = m.poll ?: bad("This is not a poll")
            if (m.senderId != uid) forbidden("forbidden", "Only the poll's author can close it")
            if (!poll.closed) { poll.closed = true; pollEvent(c, m, poll, uid) }
            JSONObject().put("poll", Db.pollJson(poll, uid))
        }
        on("POST", "/api/messages/{id}/viewed") {
            val (m, _) = Db.visibleMsg(p("id"), uid)
            if (m.viewOnce && m.senderId != uid && m.viewedAt == null) m.viewedAt = Db.now()
            ok()
        }
        on("POST", "/api/messages/{id}/star") {
            val (m, _) = Db.visibleMsg(p("id"), uid)
            me.starred.putIfAbsent(m.id, Db.now())
            ok()
        }
        on("DELETE", "/api/messages/{id}/star") { me.starred.remove(p("id")); ok() }
        on("GET", "/api/starred") {
            val list = me.starred.entries.sortedByDescending { it.value }.mapNotNull { (id, at) ->
                val m = Db.msgs[id]?.takeIf { !it.deleted } ?: return@mapNotNull null
                val c = Db.convs[m.convId]?.takeIf { uid in it.members } ?: return@mapNotNull null
                Db.msgJson(m, uid).put("chat_title", Db.peerJson(c, uid).optString("display_name"))
                    .put("sender_name", Db.users[m.senderId]?.name ?: "").put("mine", m.senderId == uid).put("starred_at", at)
            }
            JSONObject().put("starred", arr(list))
        }
    }

    // ----- 5.6 groups and channels -----
    private fun groups() {
        fun created(c: SConv, uid: String) = JSONObject().put("conversation",
            JSONObject().put("id", c.id).put("peer", Db.peerJson(c, uid)).put("group", Db.groupJson(c, uid)))
        on("POST", "/api/groups") {
            val name = s("name")?.trim().orEmpty()
            if (name.isEmpty()) bad("Enter a group name")
            val ids = strings(body.optJSONArray("member_ids")).distinct().filter { it != uid && Db.canAdd(uid, it) }
            val c = Db.newConv("group")
            c.name = name.take(64)
            c.members[uid] = SMember("owner")
            ids.forEach { c.members[it] = SMember("member") }
            Db.system(c, uid, "${me.name} created the group")
            created(c, uid)
        }
        on("GET", "/api/groups/{id}") {
            val c = Db.conv(p("id")).takeIf { it.kind != "dm" } ?: notFound("No such group")
            if (c.kind == "group") Db.member(c, uid)
            val members = c.members.mapNotNull { (id, m) -> Db.users[id]?.let { Db.userJson(it, uid).put("role", m.role) } }
            JSONObject().put("group", Db.groupJson(c, uid)).put("members", arr(members))
        }
        on("PATCH", "/api/groups/{id}") {
            val c = Db.conv(p("id"))
            Db.requireAdmin(c, uid)
            if (body.has("name")) c.name = s("name")?.trim()?.takeIf { it.isNotEmpty() }?.take(64) ?: bad("Enter a name")
            if (body.has("description")) c.description = s("description")?.trim()?.takeIf { it.isNotEmpty() }
            if (body.has("only_admins_send")) c.onlyAdmins = flag("only_admins_send", c.onlyAdmins)
            ok()
        }
        on("POST", "/api/groups/{id}/members") {
            val c = Db.conv(p("id"))
            Db.requireAdmin(c, uid)
            val added = strings(body.optJSONArray("user_ids")).distinct().filter { it !in c.members && Db.canAdd(uid, it) }
            added.forEach { c.members[it] = SMember("member") }
            if (added.isNotEmpty() && c.kind == "group") Db.system(c, uid, "${me.name} added ${added.joinToString(", ") { Db.user(it).name }}")
            JSONObject().put("added", JSONArray(added))
        }
        on("DELETE", "/api/groups/{id}/members/{user}") {
            val c = Db.conv(p("id"))
            Db.requireAdmin(c, uid)
            val target = c.members[p("user")] ?: notFound("Not a member")
            if (target.role == "owner" || (target.role == "admin" && c.members[uid]?.role != "owner")) forbidden("forbidden", "You can't remove this member")
            c.members.remove(p("user"))
            Db.users[p("user")]?.locked?.remove(c.id)
            Db.emit(listOf(p("user")), JSONObject().put("t", "group.removed").put("conv_id", c.id))
            if (c.kind == "group") Db.system(c, uid, "${me.name} removed ${Db.users[p("user")]?.name ?: "a member"}")
            ok()
        }
        on("POST", "/api/groups/{id}/admins") {
            val c = Db.conv(p("id"))
            if (Db.member(c, uid).role != "owner") forbidden("not_owner", "Only the owner can change admins")
            val t = c.members[s("user_id") ?: bad("user_id is missing")] ?: notFound("Not a member")
            if (t.role == "owner") bad("The owner is always an admin")
            t.role = if (flag("admin", false)) "admin" else "member"
            ok()
        }
        on("POST", "/api/groups/{id}/leave") {
            val c = Db.conv(p("id"))
            Db.member(c, uid)
            Db.leave(c, uid)
            ok()
        }
        on("POST", "/api/channels") {
            val name = s("name")?.trim().orEmpty()
            val handle = s("handle")?.trim()?.removePrefix("@").orEmpty()
            if (name.isEmpty()) bad("Enter a channel name")
            if (!HANDLE.matches(handle)) bad("A handle uses letters, numbers and _")
            if (Db.convs.values.any { it.handle.equals(handle, ignoreCase = true) }) throw Fail(Status.CONFLICT, "handle_taken", "That handle is taken")
            val c = Db.newConv("channel")
            c.name = name.take(64); c.handle = handle; c.onlyAdmins = true
            c.description = s("description")?.trim()?.takeIf { it.isNotEmpty() }
            c.members[uid] = SMember("owner")
            created(c, uid)
        }
        on("GET", "/api/channels/discover") {
            val needle = q("q")?.trim()?.removePrefix("@").orEmpty()
            val list = Db.convs.values.filter { c ->
                c.kind == "channel" && (needle.isEmpty() || listOf(c.name, c.handle, c.description).any { it?.contains(needle, ignoreCase = true) == true })
            }.sortedByDescending { it.members.size }.map { c ->
                JSONObject().put("id", c.id).put("name", c.name).put("description", c.description).put("avatar_url", c.avatar)
                    .put("handle", c.handle ?: "").put("followers", c.members.size).put("following", uid in c.members)
            }
            JSONObject().put("channels", arr(list))
        }
        on("POST", "/api/channels/{id}/follow") {
            val c = Db.conv(p("id")).takeIf { it.kind == "channel" } ?: notFound("No such channel")
            c.members.getOrPut(uid) { SMember("member") }
            ok()
        }
        on("POST", "/api/channels/{id}/unfollow") {
            val c = Db.conv(p("id")).takeIf { it.kind == "channel" } ?: notFound("No such channel")
            Db.leave(c, uid)
            ok()
        }
    }

    // ----- 5.7 stories -----
    private fun stories() {
        on("GET", "/api/stories") {
            val cutoff = Db.now() - Db.STORY_TTL
            val live = Db.stories.values.filter { it.createdAt > cutoff }.sortedBy { it.createdAt }
            val mine = live.filter { it.userId == uid }
            val feed = live.filter { it.userId != uid && Db.findDm(uid, it.userId) != null && !Db.blockedEither(uid, it.userId) }
                .groupBy { it.userId }.entries
                .sortedWith(compareBy<Map.Entry<String, List<SStory>>> { e -> e.value.all { uid in it.viewers } }.thenByDescending { it.value.last().createdAt })
                .mapNotNull { (a, ss) -> Db.users[a]?.let { JSONObject().put("user", Db.userJson(it, uid)).put("stories", arr(ss.map { s -> Db.storyJson(s, uid) })) } }
            JSONObject().put("mine", arr(mine.map { Db.storyJson(it, uid) })).put("feed", arr(feed))
        }
        on("POST", "/api/stories") {
            val kind = s("kind") ?: "text"
            val text = s("text")?.trim()?.takeIf { it.isNotEmpty() }
            val media = s("media_url")
            if (kind == "text" && text == null) bad("Type something first")
            if (kind != "text" && media == null) bad("media_url is missing")
            val st = SStory(Db.rid("st"), uid, kind, text, s("bg"), media, Db.now())
            Db.stories[st.id] = st
            JSONObject().put("ok", true).put("story", Db.storyJson(st, uid))
        }
        on("POST", "/api/stories/{id}/view") {
            val st = Db.stories[p("id")] ?: notFound("No such story")
            if (st.userId != uid) {
                if (Db.findDm(uid, st.userId) == null) notFound("No such story")
                st.viewers += uid
            }
            ok()
        }
        on("DELETE", "/api/stories/{id}") {
            val st = Db.stories[p("id")]?.takeIf { it.userId == uid } ?: notFound("No such story")
            Db.stories.remove(st.id)
            ok()
        }
    }

    // ----- 5.8 stickers, 5.9 uploads -----
    private fun stickers() {
        on("GET", "/api/stickers") {
            JSONObject().put("stickers", arr(me.stickers.map { JSONObject().put("id", it.id).put("media_url", it.url).put("animated", it.animated) }))
        }
        on("POST", "/api/stickers") {
            val url = s("media_url") ?: bad("media_url is missing")
            val tray = me.stickers
            if (tray.none { it.url == url }) {
                if (tray.size >= Db.TRAY_MAX) throw Fail(Status.CONFLICT, "tray_full", "Your sticker tray is full")
                tray += SSticker(Db.rid("k"), url, flag("animated", false))
            }
            ok()
        }
        on("DELETE", "/api/stickers/{id}") { me.stickers.removeAll { it.id == p("id") }; ok() }
        on("GET", "/api/sticker-packs") {
            val list = Db.packs.values.map { pk ->
                JSONObject().put("id", pk.id).put("name", pk.name).put("description", pk.description)
                    .put("cover_url", pk.stickers.firstOrNull()?.first)
                    .put("stickers", arr(pk.stickers.map { JSONObject().put("media_url", it.first).put("animated", it.second) }))
                    .put("adds", pk.addedBy.size).put("added", uid in pk.addedBy)
            }
            JSONObject().put("packs", arr(list))
        }
        on("POST", "/api/sticker-packs/{id}/add") {
            val pk = Db.packs[p("id")] ?: notFound("No such sticker pack")
            val tray = me.stickers
            var n = 0
            for ((url, animated) in pk.stickers) {
                if (tray.size >= Db.TRAY_MAX || tray.any { it.url == url }) continue
                tray += SSticker(Db.rid("k"), url, animated)
                n++
            }
            pk.addedBy += uid
            JSONObject().put("added", n)
        }
        val upload: Call.() -> JSONObject = {
            if (raw.isEmpty()) bad("The file is empty")
            val file = Db.hex(12) + "." + ext(mime)
            Db.media[file] = SMedia(raw, mime)
            JSONObject().put("url", Db.mediaUrl(file))
        }
        on("POST", "/api/upload", raw = true, h = upload)
        on("POST", "/api/media", raw = true, h = upload)
    }

    // ----- 5.10 market -----
    private fun market() {
        on("GET", "/api/market/listings") {
            fun filter(k: String) = q(k)?.trim()?.takeIf { it.isNotEmpty() && it != "all" }
            val needle = filter("q")
            val gov = filter("gov")
            val cat = filter("cat")
            val limit = (q("limit")?.toIntOrNull() ?: 30).coerceIn(1, 100)
            val list = Db.listings.values.filter { l ->
                !l.sold && !l.removed && (gov == null || l.gov == gov) && (cat == null || l.cat == cat) &&
                    (needle == null || l.title.contains(needle, ignoreCase = true) || l.descr?.contains(needle, ignoreCase = true) == true)
            }.sortedByDescending { it.createdAt }.take(limit)
            JSONObject().put("listings", arr(list.map { Db.listingJson(it, uid) }))
        }
        on("POST", "/api/market/listings") {
            val title = s("title")?.trim().orEmpty()
            if (title.length < 3) bad("The title is too short")
            val price = if (body.isNull("price")) null else body.optLong("price", -1).also { if (it < 0) bad("Enter a valid price") }
            val photo = s("photo_id")?.let { id -> if (Db.media.containsKey(id)) Db.mediaUrl(id) else bad("Upload the photo again") }
            val l = SListing(Db.rid("l"), uid, title.take(120), s("descr")?.trim()?.takeIf { it.isNotEmpty() }, price,
                s("governorate")?.takeIf { it.isNotBlank() }, s("category")?.takeIf { it.isNotBlank() }, photo, Db.now())
            Db.listings[l.id] = l
            JSONObject().put("listing", Db.listingJson(l, uid))
        }
        fun own(c: Call): SListing = Db.listings[c.p("id")]?.takeIf { !it.removed }?.also {
            if (it.sellerId != c.uid) forbidden("forbidden", "This is not your listing")
        } ?: notFound("No such listing")
        on("POST", "/api/market/listings/{id}/sold") { own(this).sold = true; ok() }
        on("POST", "/api/market/listings/{id}/remove") { own(this).removed = true; ok() }
    }
}
