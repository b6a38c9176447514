/*
 * Talks to the chat backend over HTTP. Top-level parsers turn server JSON objects into app models,
 * and the Api object wraps each endpoint in a suspend function. Most endpoints go through call,
 * which moves to the IO dispatcher, builds the request with the shared OkHttp client and the
 * current bearer token, parses the reply as a JSON object and turns transport or status failures
 * into ApiError. exportData and upload build their own requests but reuse execute and errFor, so
 * the same error codes apply: the server's "error" name, "network", "unauthorized" or
 * "http_<status>". A required field missing from a reply surfaces as the JSONException from
 * org.json's get methods.
 */
package com.tormenix.iera

import java.io.IOException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

// The JVM property iera.base points the client at another server without a code edit.
val BASE = System.getProperty("iera.base") ?: "https://chat-api.example"

/** A failed request: [code] is the server's "error" field or one the client sets; [message] is shown. */
class ApiError(val code: String, override val message: String) : Exception(message)

/** Media paths from the server are relative to BASE; full URLs pass through. */
fun mediaUrl(u: String): String = if (u.startsWith("http")) u else BASE + u

// JSON → models

fun parseUser(o: JSONObject): User {
    // Every key of the optional "links" object is copied with optString, so a missing object gives
    // an empty map and a non-string value is stored as its string form.
    val links = mutableMapOf<String, String>()
    o.optJSONObject("links")?.let { l -> l.keys().forEach { k -> links[k] = l.optString(k) } }
    // Absent fields fall back: display_name to the Str.t text for x_user, has_password to true,
    // lang to "en"; the nullable fields go through str, so a missing key or JSON null gives null.
    return User(o.getString("id"), o.optString("display_name", Str.t("x_user")),
        o.str("avatar_url"), o.optBoolean("has_password", true), o.str("badge"),
        o.str("username"), o.str("bio"),
        links, o.optString("lang", "en"))
}

/**
 * id, conv_id, sender_id and created_at are required; getString and getLong throw JSONException
 * when they are absent, so one malformed message fails the whole list it is parsed in.
 */
fun parseMsg(o: JSONObject): Msg {
    val rx = mutableListOf<Reaction>()
    // Reactions are optional, but each entry must carry user_id and emoji or parsing throws.
    o.optJSONArray("reactions")?.let { a ->
        for (i in 0 until a.length()) { val r = a.getJSONObject(i)
            rx.add(Reaction(r.getString("user_id"), r.getString("emoji"))) }
    }
    // type defaults to "text"; edited_at and viewed_at become null for JSON null or a missing key,
    // and a poll is parsed only when a "poll" object is present. The argument after forwarded is
    // always false here, not read from JSON.
    return Msg(o.getString("id"), o.getString("conv_id"), o.getString("sender_id"),
        o.optString("type", "text"), o.str("body"), o.str("media_url"),
        o.optLong("duration_ms", 0), o.str("reply_to"), o.getLong("created_at"),
        if (o.isNull("edited_at")) null else o.getLong("edited_at"),
        o.optBoolean("deleted", false), rx,
        o.optBoolean("forwarded", false), false,
        o.optBoolean("view_once", false),
        if (o.isNull("viewed_at")) null else o.getLong("viewed_at"),
        o.optJSONObject("poll")?.let { parsePoll(it) })
}

/**
 * The options array is required; each option's text and count default to an empty string and 0.
 */
fun parsePoll(o: JSONObject): Poll {
    val opts = ArrayList<PollOpt>()
    val a = o.getJSONArray("options")
    for (i in 0 until a.length()) {
        val p = a.getJSONObject(i)
        opts.add(PollOpt(p.optString("text"), p.optInt("count")))
    }
    val mine = ArrayList<Int>()
    // my_votes holds indexes into the options list, e.g. [0, 2] for the first and third option; a
    // missing array leaves it empty.
    o.optJSONArray("my_votes")?.let { ma -> for (i in 0 until ma.length()) mine.add(ma.getInt(i)) }
    return Poll(o.optString("question"), opts, o.optBoolean("multi"), o.optBoolean("closed"),
        o.optInt("total_voters"), mine)
}

/**
 * Price becomes null only when the key is missing or JSON null, so a listing priced 0 keeps 0.
 */
fun parseListing(o: JSONObject): MarketListing {
    // Without a seller object the seller id becomes "" and the seller name null.
    val seller = o.optJSONObject("seller")
    return MarketListing(o.getString("id"), o.optString("title"), o.str("descr"),
        if (o.has("price") && !o.isNull("price")) o.optLong("price") else null,
        o.str("governorate"), o.str("category"), o.str("photo_url"),
        o.optLong("created_at"), o.optBoolean("mine", false),
        seller?.optString("id") ?: "",
        seller?.optString("display_name"))
}

/**
 * Only id is required; kind defaults to "group", member_count to 0 and the three flags to false.
 */
fun parseGroup(o: JSONObject) = Group(o.getString("id"), o.optString("name"),
    o.str("description"), o.str("avatar_url"),
    o.optBoolean("only_admins_send", false), o.optInt("member_count"),
    o.str("my_role"), o.optString("kind", "group"), o.str("handle"),
    o.optBoolean("featured", false), o.optBoolean("verified", false))

/**
 * Only id is required; kind defaults to "text" and bg to "#7B5CFF" when absent.
 */
fun parseStory(o: JSONObject) = Story(o.getString("id"), o.optString("kind", "text"),
    o.str("text"), o.optString("bg", "#7B5CFF"), o.str("media_url"),
    o.optLong("created_at"), o.optBoolean("seen", false), o.optInt("view_count", 0))

/** Treat JSON null OR a missing key as null. `optString` won't do here — it returns
 *  the string "null" for JSONObject.NULL. */
fun JSONObject.str(k: String): String? =
    if (isNull(k) || !has(k)) null else getString(k)

// Same lookup as JSONObject.str; the JVM name keeps it apart from that extension.
@JvmName("strOf")
fun str(o: JSONObject, k: String): String? = o.str(k)

// REST client for the chat backend.
object Api {
    // Bearer token read each time a request is built; while it is null requests go out with no
    // Authorization header, and a change affects only requests built afterwards.
    var token: String? = null
    // Shared client.
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    // Media type for every JSON body; internal so apiCall can reuse it.
    internal val JSON = "application/json; charset=utf-8".toMediaType()

    // GET never carries a body; every other method gets the JSON or "{}", because OkHttp rejects
    // POST, PUT and PATCH requests built with a null body.
    private fun buildRequestBody(method: String, body: JSONObject?): RequestBody? =
        if (method == "GET") null else (body?.toString() ?: "{}").toRequestBody(JSON)

    // A failure to connect becomes the "network" ApiError that the callers catch.
    private fun execute(req: Request): Response = try { http.newCall(req).execute() } catch (e: IOException) {
        // The IOException is dropped; callers see only the code "network" and the Str.t text for
        // no_connection_check_your_internet.
        throw ApiError("network", Str.t("no_connection_check_your_internet"))
    }

    // The code is the server's "error" field, else "unauthorized" for a bare 401, else "http_<status>".
    // The message is the body's "message" field, else a generic text with the status.
    private fun errFor(code: Int, error: String?, text: String): ApiError {
        // The body may not be JSON at all, such as an HTML error page; runCatching then gives null
        // and the generic text is used. optString gives "" for a missing field, which counts as
        // blank.
        val msg = runCatching { JSONObject(text).optString("message") }.getOrNull()
        // Examples: 403 with {"error":"banned"} gives code banned; 401 with {"message":"Expired"}
        // and no error gives unauthorized and Expired; 502 with an HTML body gives http_502 and
        // "Request failed (502)".
        return ApiError(if (!error.isNullOrBlank()) error else if (code == 401) "unauthorized" else "http_$code",
            if (!msg.isNullOrBlank()) msg else "Request failed ($code)")
    }

    // Shared path for every endpoint except exportData and upload; it returns the whole response
    // object and leaves field extraction to the caller.
    private suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) { // never touch the network on the main thread
            val b = buildRequestBody(method, body)
            // path is appended as is, so callers encode query values themselves, as search and
            // discover do.
            val req = Request.Builder().url(BASE + path)
                .method(method, b)
                .apply { token?.let { header("Authorization", "Bearer $it") } }
                .build()
            // use closes the response; the body is read into a string once, inside it.
            execute(req).use { resp ->
                val text = resp.body?.string().orEmpty()
                // A body that is not a JSON object fails even on success: a 200 with an empty body
                // becomes ApiError http_200 with "Request failed (200)".
                val json = runCatching { JSONObject(text) }.getOrElse { throw errFor(resp.code, null, text) }
                // The status is checked only after parsing, so the server's error field can supply
                // the code.
                if (!resp.isSuccessful) throw errFor(resp.code, json.optString("error"), text)
                return@withContext json
            }
        }

    // ----- types -----
    data class Channel(val id: String, val name: String, val description: String?, val avatar: String?, val handle: String, val featured: Boolean, val followers: Int, val following: Boolean, val verified: Boolean = false)

    // ----- auth -----
    suspend fun tgStart(phone: String): JSONObject {
        val obj = JSONObject().put("phone", phone)
        return call("POST", "/api/auth/tg/start", obj)
    }

    suspend fun waConfig(): JSONObject = call("GET", "/api/auth/wa/config")

    suspend fun waStart(phone: String): JSONObject {
        val obj = JSONObject().put("phone", phone)
        return call("POST", "/api/auth/wa/start", obj)
    }

    suspend fun tgVerify(nonce: String, code: String): JSONObject {
        val obj = JSONObject().put("nonce", nonce).put("code", code)
        return call("POST", "/api/auth/tg/verify", obj)
    }

    // Finishes signup for a new number.
    suspend fun tgComplete(nonce: String, signup: String, name: String, ref: String = ""): JSONObject {
        // lang is "ar" only when Str.lang is exactly "ar"; every other value sends "en".
        val obj = JSONObject().put("nonce", nonce).put("signup_token", signup)
            .put("display_name", name)
            .put("lang", if (Str.lang == "ar") "ar" else "en")
        if (ref.isNotBlank()) {
            // The referrer is trimmed and then loses one leading @, so " @sam " becomes "sam"; a
            // blank ref is not sent at all.
            obj.put("ref", ref.trim().removePrefix("@"))
        }
        return call("POST", "/api/auth/tg/complete", obj)
    }

    // ----- contacts -----
    suspend fun contactsMatch(hashes: List<String>): List<User> {
        // The hashes go to the server as given; no hashing happens here.
        val obj = JSONObject().put("hashes", JSONArray(hashes))
        // The "users" array is required and the result keeps the server's order.
        val a = call("POST", "/api/contacts/match", obj).getJSONArray("users")
        val out = mutableListOf<User>()
        for (i in 0 until a.length()) {
            out.add(parseUser(a.getJSONObject(i)))
        }
        return out
    }

    // ----- stickers -----
    suspend fun stickers(): List<Sticker> {
        val a = call("GET", "/api/stickers").getJSONArray("stickers")
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // id and media_url are required; animated defaults to false.
            Sticker(o.getString("id"), o.getString("media_url"), o.optBoolean("animated"))
        }
    }

    suspend fun addSticker(url: String, animated: Boolean) {
        val body = JSONObject().put("media_url", url).put("animated", animated)
        call("POST", "/api/stickers", body)
    }

    suspend fun deleteSticker(id: String) {
        call("DELETE", "/api/stickers/$id")
    }

    // ----- push tokens -----
    suspend fun registerPushToken(token: String?, platform: String, keys: JSONObject?): JSONObject {
        // token and keys are put only when non-null, so a registration can carry either, both or
        // neither.
        val body = JSONObject().apply {
            if (token != null) put("token", token)
            put("platform", platform)
            if (keys != null) put("keys", keys)
        }
        return call("POST", "/api/push/register", body)
    }

    suspend fun unregisterPushToken(token: String): JSONObject {
        return call("POST", "/api/push/unregister", JSONObject().put("token", token))
    }

    // ----- privacy & blocking -----
    data class Privacy(val lastSeenAud: String, val photoAud: String, val readReceipts: Boolean, val typingIndicators: Boolean, val groupAddAud: String = "everyone")

    suspend fun privacy(): Privacy {
        val p = call("GET", "/api/privacy").getJSONObject("privacy")
        /**
         * read_receipts and typing_indicators are read as numbers: 1 or a missing field means on.
         * Each audience falls back to "everyone".
         */
        return Privacy(
            p.optString("last_seen_aud", "everyone"),
            p.optString("photo_aud", "everyone"),
            p.optInt("read_receipts", 1) == 1,
            p.optInt("typing_indicators", 1) == 1,
            p.optString("group_add_aud", "everyone")
        )
    }

    suspend fun putPrivacy(p: Privacy) {
        // The two flags go out as JSON booleans here, not as the numbers privacy() reads.
        val body = JSONObject()
            .put("last_seen_aud", p.lastSeenAud)
            .put("photo_aud", p.photoAud)
            .put("read_receipts", p.readReceipts)
            .put("typing_indicators", p.typingIndicators)
            .put("group_add_aud", p.groupAddAud)
        call("PUT", "/api/privacy", body)
    }

    suspend fun blocks(): List<Pair<User, Long>> {
        val a = call("GET", "/api/blocks").getJSONArray("blocked")
        // Each entry nests the user under "user"; "at" defaults to 0 when missing.
        return (0 until a.length()).map { val o = a.getJSONObject(it); Pair(parseUser(o.getJSONObject("user")), o.optLong("at")) }
    }

    suspend fun block(userId: String) {
        call("PUT", "/api/blocks", JSONObject().put("blocked_id", userId))
    }

    suspend fun unblock(userId: String) {
        // The blocked id travels in the JSON body of the DELETE, since buildRequestBody gives
        // every non-GET a body.
        call("DELETE", "/api/blocks", JSONObject().put("blocked_id", userId))
    }

    // ----- locked chats -----
    suspend fun lockedChats(): List<String> {
        val a = call("GET", "/api/locked-chats").getJSONArray("locked")
        return (0 until a.length()).map { a.getString(it) }
    }

    suspend fun lockChat(convId: String, lock: Boolean) {
        // One endpoint serves both directions: PUT locks and DELETE unlocks, with the same conv_id
        // body.
        val method = if (lock) "PUT" else "DELETE"
        call(method, "/api/locked-chats", JSONObject().put("conv_id", convId))
    }

    suspend fun screenshotAlert(convId: String) {
        call("POST", "/api/conversations/$convId/screenshot-alert")
    }

    // ----- push notifications -----
    data class NotifPrefs(val enabled: Boolean, val preview: Boolean, val nameOnly: Boolean, val sound: String, val vibration: Boolean, val quietStart: String?, val quietEnd: String?)
    suspend fun notifPrefs(): NotifPrefs {
        val p = call("GET", "/api/notifications/prefs").getJSONObject("prefs")
        /**
         * Defaults: enabled, preview and vibration on, name_only off, sound "default". isNull also
         * covers a missing key, so each quiet time is null unless the server sends a value.
         */
        return NotifPrefs(p.optBoolean("enabled", true), p.optBoolean("preview", true), p.optBoolean("name_only", false),
            p.optString("sound", "default"), p.optBoolean("vibration", true),
            if (p.isNull("quiet_start")) null else p.optString("quiet_start"),
            if (p.isNull("quiet_end")) null else p.optString("quiet_end"))
    }
    // tzOffsetMin is the device's UTC offset in minutes.
    suspend fun putNotifPrefs(p: NotifPrefs, tzOffsetMin: Int) {
        // Unset quiet times are sent as explicit JSON null, so both keys are always present; per
        // the note above, a device at UTC+3 sends tz_offset 180.
        val body = JSONObject()
            .put("enabled", p.enabled).put("preview", p.preview).put("name_only", p.nameOnly)
            .put("sound", p.sound).put("vibration", p.vibration)
            .put("quiet_start", p.quietStart ?: JSONObject.NULL)
            .put("quiet_end", p.quietEnd ?: JSONObject.NULL)
            .put("tz_offset", tzOffsetMin)
        call("PUT", "/api/notifications/prefs", body)
    }

    // The user object sits under "user"; a missing key throws JSONException.
    suspend fun me(): User = parseUser(call("GET", "/api/me").getJSONObject("user"))

    suspend fun updateMe(name: String? = null, avatar: String? = null): User {
        // Only non-null arguments are sent, so updateMe() with no arguments PATCHes an empty
        // object.
        val body = JSONObject()
        if (name != null) body.put("display_name", name)
        if (avatar != null) body.put("avatar_url", avatar)
        return parseUser(call("PATCH", "/api/me", body).getJSONObject("user"))
    }

    suspend fun setLang(lang: String): User {
        val body = JSONObject().put("lang", lang)
        return parseUser(call("PATCH", "/api/me", body).getJSONObject("user"))
    }

    suspend fun starred(): List<Starred> {
        val a = call("GET", "/api/starred").getJSONArray("starred")
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // Each starred entry is a message object carrying chat_title, sender_name, mine and
            // starred_at beside the message fields, so parseMsg reads it directly.
            Starred(parseMsg(o), o.optString("chat_title"), o.optString("sender_name"), o.optBoolean("mine"), o.optLong("starred_at"))
        }
    }

    suspend fun star(id: String, on: Boolean) {
        call(if (on) "POST" else "DELETE", "/api/messages/$id/star")
    }

    // ----- sticker packs -----
    suspend fun stickerPacks(): List<StickerPack> {
        val a = call("GET", "/api/sticker-packs").getJSONArray("packs")
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // Each pack needs a stickers array; cover_url goes through str, so a missing cover is
            // null rather than the text "null".
            val stickers = o.getJSONArray("stickers")
            StickerPack(
                o.getString("id"), o.optString("name"), o.optString("description"), str(o, "cover_url"),
                (0 until stickers.length()).map { s -> val so = stickers.getJSONObject(s); PackSticker(so.getString("media_url"), so.optBoolean("animated")) },
                o.optInt("adds"), o.optBoolean("added")
            )
        }
    }

    // Adds a pack's stickers to the user's own list. Returns count added.
    suspend fun addStickerPack(id: String): Int {
        // The count is the server's added field, 0 when absent.
        return call("POST", "/api/sticker-packs/$id/add", JSONObject()).optInt("added", 0)
    }

    suspend fun sessions(): Pair<List<SessionInfo>, Boolean> {
        val o = call("GET", "/api/me/sessions")
        val a = o.getJSONArray("sessions")
        val list = (0 until a.length()).map {
            val s = a.getJSONObject(it)
            SessionInfo(
                s.getString("id"),
                s.optString("device", Str.t("unknown_device")),
                s.optLong("created_at"),
                s.optLong("last_active"),
                s.optBoolean("current")
            )
        }
        // current_known defaults to true when the server leaves it out.
        val currentKnown = o.optBoolean("current_known", true)
        return Pair(list, currentKnown)
    }

    suspend fun revokeSession(id: String) {
        call("DELETE", "/api/me/sessions/$id")
    }

    suspend fun revokeOtherSessions(): Int {
        // Returns the server's revoked count, or 0 when the field is absent.
        val o = call("POST", "/api/me/sessions/revoke-others", JSONObject())
        return o.optInt("revoked", 0)
    }

    // Change the linked phone number.
    suspend fun phoneStart(phone: String): JSONObject = call("POST", "/api/me/phone/start", JSONObject().put("phone", phone))

    suspend fun phoneVerify(nonce: String, code: String): JSONObject =
        call("POST", "/api/me/phone/verify", JSONObject().put("nonce", nonce).put("code", code))

    suspend fun search(phone: String): List<User> {
        // URLEncoder uses form encoding: "+1 555" becomes "%2B1+555", so a leading plus is not
        // read back as a space.
        val a = call("GET", "/api/users/search?phone=" + URLEncoder.encode(phone, "UTF-8")).getJSONArray("users")
        return (0 until a.length()).map { parseUser(a.getJSONObject(it)) }
    }

    // Creates a public channel.
    suspend fun createChannel(name: String, handle: String, desc: String): Conv {
        val body = JSONObject().put("name", name).put("handle", handle).put("description", desc)
        val c = call("POST", "/api/channels", body).getJSONObject("conversation")
        // The Conv is filled locally with no last message, 0 unread and the device's current time
        // as last activity; peer and group come from the response.
        return Conv(c.getString("id"), parseUser(c.getJSONObject("peer")), null, 0, System.currentTimeMillis(), group = parseGroup(c.getJSONObject("group")))
    }

    suspend fun discover(q: String): List<Channel> {
        // An empty q is still sent as "q=".
        val a = call("GET", "/api/channels/discover?q=" + URLEncoder.encode(q, "UTF-8")).getJSONArray("channels")
        return (0 until a.length()).map {
            val c = a.getJSONObject(it)
            Channel(
                c.getString("id"),
                c.optString("name"),
                str(c, "description"),
                str(c, "avatar_url"),
                c.optString("handle"),
                c.optBoolean("featured"),
                c.optInt("followers"),
                c.optBoolean("following"),
                c.optBoolean("verified")
            )
        }
    }

    suspend fun followChannel(id: String, follow: Boolean) {
        call("POST", "/api/channels/$id/${if (follow) "follow" else "unfollow"}", JSONObject())
    }

    // group ---------------------------------------------------------------------
    suspend fun createGroup(name: String, ids: List<String>): Conv {
        // member_ids goes out as a JSON array; the Conv is built the same way as in createChannel.
        val body = JSONObject().put("name", name).put("member_ids", JSONArray(ids))
        val c = call("POST", "/api/groups", body).getJSONObject("conversation")
        return Conv(c.getString("id"), parseUser(c.getJSONObject("peer")), null, 0, System.currentTimeMillis(), group = parseGroup(c.getJSONObject("group")))
    }

    suspend fun groupInfo(id: String): Pair<Group, List<Member>> {
        val o = call("GET", "/api/groups/$id")
        val g = parseGroup(o.getJSONObject("group"))
        val a = o.getJSONArray("members")
        // Each members entry is a user object that also carries role, which defaults to "member".
        return g to (0 until a.length()).map {
            Member(parseUser(a.getJSONObject(it)), a.getJSONObject(it).optString("role", "member"))
        }
    }

    suspend fun patchGroup(id: String, name: String? = null, desc: String? = null, onlyAdmins: Boolean? = null) {
        // Null arguments are omitted, so patchGroup(id, onlyAdmins = true) sends only
        // {"only_admins_send":true}.
        val body = JSONObject()
        if (name != null) body.put("name", name)
        if (desc != null) body.put("description", desc)
        if (onlyAdmins != null) body.put("only_admins_send", onlyAdmins)
        call("PATCH", "/api/groups/$id", body)
    }

    // Adds one member. Returns whether the server reports it as added.
    suspend fun addGroupMember(id: String, uid: String): Boolean {
        // The endpoint takes a list of user ids; this sends a list of one.
        val o = call("POST", "/api/groups/$id/members", JSONObject().put("user_ids", JSONArray(listOf(uid))))
        // The "added" array is required: an empty one returns false, a missing one throws
        // JSONException.
        return o.getJSONArray("added").length() > 0
    }

    suspend fun removeGroupMember(id: String, uid: String) { call("DELETE", "/api/groups/$id/members/$uid") }

    suspend fun setGroupAdmin(id: String, uid: String, admin: Boolean) {
        call("POST", "/api/groups/$id/admins", JSONObject().put("user_id", uid).put("admin", admin))
    }

    suspend fun leaveGroup(id: String) { call("POST", "/api/groups/$id/leave", JSONObject()) }
    // ----------------------------------------------------------------------------

    suspend fun conversations(archived: Boolean = false): List<Conv> {
        // archived=1 asks for archived chats; without it no query string is added.
        val a = call("GET", "/api/conversations" + if (archived) "?archived=1" else "").getJSONArray("conversations")
        return (0 until a.length()).mapNotNull { i ->
            val o = a.getJSONObject(i)
            // isNull is also true for a missing key, so entries without a peer are dropped instead
            // of failing the list.
            if (o.isNull("peer")) return@mapNotNull null
            // pinned defaults to false; muted_until and group become null when JSON null or
            // absent.
            Conv(
                o.getString("id"),
                parseUser(o.getJSONObject("peer")),
                if (o.isNull("last_message")) null else parseMsg(o.getJSONObject("last_message")),
                o.optInt("unread"),
                o.optLong("last_message_at"),
                o.optBoolean("pinned", false),
                if (o.isNull("muted_until")) null else o.optLong("muted_until"),
                if (o.isNull("group")) null else parseGroup(o.getJSONObject("group")))
        }
    }

    // Set/clear per-conversation prefs. mutedUntil = -1 leaves the mute as is;
    // null clears it.
    suspend fun putConvPrefs(convId: String, pinned: Boolean? = null, archived: Boolean? = null, mutedUntil: Long? = -1L) {
        val o = JSONObject()
        if (pinned != null) o.put("pinned", pinned)
        if (archived != null) o.put("archived", archived)
        // -1 is never sent, which is how it means unchanged: putConvPrefs(id, pinned = true) sends
        // {"pinned":true}, while mutedUntil = null sends {"muted_until":null}.
        if (mutedUntil != -1L) o.put("muted_until", mutedUntil ?: JSONObject.NULL)
        call("PUT", "/api/conversations/$convId/prefs", o)
    }

    // Search messages inside a chat.
    suspend fun searchMessages(convId: String, q: String): List<Msg> {
        val a = call("GET", "/api/conversations/$convId/search?q=" + URLEncoder.encode(q, "UTF-8"))
            .getJSONArray("messages")
        return (0 until a.length()).map { parseMsg(a.getJSONObject(it)) }
    }

    suspend fun openConv(peerId: String): Pair<String, User> {
        // Only the returned conversation's id and peer are kept.
        val c = call("POST", "/api/conversations", JSONObject().put("peer_id", peerId)).getJSONObject("conversation")
        return c.getString("id") to parseUser(c.getJSONObject("peer"))
    }

    /** Returns (messages, peer_last_read_at, peer_last_delivered_at) for delivery ticks. */
    suspend fun messages(convId: String, before: Long? = null): Triple<List<Msg>, Long, Long> {
        // before is joined with & because the path already has "?limit=60"; each call fetches at
        // most 60 messages.
        val extra = if (before != null) "&before=$before" else ""
        val o = call("GET", "/api/conversations/$convId/messages?limit=60" + extra)
        val a = o.getJSONArray("messages")
        return Triple(
            (0 until a.length()).map { parseMsg(a.getJSONObject(it)) },
            o.optLong("peer_last_read_at", 0),
            o.optLong("peer_last_delivered_at", 0)
        )
    }

    /** Mark all messages for a conversation as read. */
    suspend fun markRead(convId: String) {
        call("POST", "/api/conversations/$convId/read")
    }

    /** POST /api/messages/delivered — marks a batch of messages as delivered. */
    suspend fun delivered(ids: List<String>) {
        // An empty list sends no request.
        if (ids.isEmpty()) return
        // Only the first 100 ids go out per call; with 250 ids, ids 101 to 250 are not sent by
        // this call.
        val arr = JSONArray(); ids.take(100).forEach { arr.put(it) }
        call("POST", "/api/messages/delivered", JSONObject().put("message_ids", arr))
    }

    /** Returns (isOnline, lastSeenMs) for a peer. */
    suspend fun presence(userId: String): Pair<Boolean, Long> {
        val o = call("GET", "/api/users/$userId/presence")
        // Missing fields give offline and a last_seen of 0.
        return o.optBoolean("online") to o.optLong("last_seen", 0)
    }

    suspend fun send(convId: String, type: String, body: String?, media: String?, durationMs: Long, replyTo: String?, clientId: String?, forwarded: Boolean = false, viewOnce: Boolean = false): Msg {
        // org.json removes a key put with null, so a null clientId sends no client_id; the other
        // optional fields are added only when set.
        val payload = JSONObject().put("type", type).put("client_id", clientId).apply {
            if (body != null) put("body", body)
            if (media != null) put("media_url", media)
            // A durationMs of 0 or less is left out of the body.
            if (durationMs > 0) put("duration_ms", durationMs)
            if (forwarded) put("forwarded", true)
            if (viewOnce) put("view_once", true)
            if (replyTo != null) put("reply_to", replyTo)
        }
        val resp = call("POST", "/api/conversations/$convId/messages", payload)
        return parseMsg(resp.getJSONObject("message"))
    }

    suspend fun sendPoll(convId: String, q: String, opts: List<String>, multi: Boolean): Msg {
        val poll = JSONObject().put("question", q).put("options", JSONArray(opts)).put("multi", multi)
        // Each call gets a fresh random client_id, so two calls never share one.
        val body = JSONObject().put("type", "poll").put("client_id", UUID.randomUUID().toString()).put("poll", poll)
        val resp = call("POST", "/api/conversations/$convId/messages", body)
        return parseMsg(resp.getJSONObject("message"))
    }

    // Vote and get the updated poll back.
    suspend fun vote(id: String, sel: List<Int>): Poll {
        // sel holds option indexes, e.g. listOf(1) for the second option; the poll comes back
        // parsed from the response.
        val body = JSONObject().put("options", JSONArray(sel))
        val resp = call("POST", "/api/messages/$id/vote", body)
        return parsePoll(resp.getJSONObject("poll"))
    }

    suspend fun closePoll(id: String): Poll {
        val resp = call("POST", "/api/messages/$id/close-poll", JSONObject())
        return parsePoll(resp.getJSONObject("poll"))
    }

    // stories -------------------------------------------------------------------
    // mine = my own stories; feed = other users' stories grouped by user.
    suspend fun stories(): Pair<List<Story>, List<StoryGroup>> {
        val o = call("GET", "/api/stories")
        val mine = mutableListOf<Story>()
        val feed = mutableListOf<StoryGroup>()
        // Both arrays are optional and give empty lists when missing; each feed group needs a user
        // and a stories array.
        o.optJSONArray("mine")?.let { a -> for (i in 0 until a.length()) mine.add(parseStory(a.getJSONObject(i))) }
        o.optJSONArray("feed")?.let { a ->
            for (i in 0 until a.length()) {
                val g = a.getJSONObject(i)
                feed.add(StoryGroup(parseUser(g.getJSONObject("user")), g.getJSONArray("stories").let { s -> (0 until s.length()).map { j -> parseStory(s.getJSONObject(j)) } }))
            }
        }
        return mine to feed
    }

    suspend fun postStory(kind: String, text: String?, bg: String?, media: String?) {
        // Null text, bg or media are left out of the body; kind is always sent.
        val body = JSONObject().put("kind", kind).apply {
            if (text != null) put("text", text); if (bg != null) put("bg", bg); if (media != null) put("media_url", media)
        }
        call("POST", "/api/stories", body)
    }

    suspend fun viewStory(id: String) {
        call("POST", "/api/stories/$id/view", JSONObject())
    }

    suspend fun deleteStory(id: String) {
        call("DELETE", "/api/stories/$id")
    }

    // Public profile: bio, links, and @username.
    suspend fun saveProfile(username: String?, bio: String?, links: Map<String, String>): User {
        // links is sent as a whole object; a null bio is removed by org.json's put, so it is not
        // sent, and a blank username is left out.
        val body = JSONObject().put("bio", bio).put("links", JSONObject(links as Map<*, *>))
        if (!username.isNullOrBlank()) body.put("username", username)
        return parseUser(call("PATCH", "/api/me", body).getJSONObject("user"))
    }

    // Resolve an @username to a profile; the flag is true when it is the signed-in user.
    suspend fun byUsername(n: String): Pair<User, Boolean> {
        // The name is form-encoded into the path; the me flag defaults to false.
        val o = call("GET", "/api/users/by-username/" + URLEncoder.encode(n, "UTF-8"))
        return parseUser(o.getJSONObject("user")) to o.optBoolean("me")
    }

    // ----- Account & security -----
    // Username, sign-up date, masked phone and invite link.
    suspend fun account(): Account {
        // phone_masked goes through str, so it is null when missing; the other fields default to
        // "", 0 or false.
        val a = call("GET", "/api/me/account").getJSONObject("account")
        return Account(
            a.optString("username"),
            a.optLong("created_at"),
            str(a, "phone_masked"),
            a.optString("invite_link"),
            a.optInt("invite_count"),
            a.optBoolean("top_inviter")
        )
    }

    // Export all data — off the main thread.
    suspend fun exportData(): String = withContext(Dispatchers.IO) {
        // Built by hand because the reply is raw text, not JSON; it is a GET with the same bearer
        // header as call.
        val req = Request.Builder().url(BASE + "/api/me/export")
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        // On failure errFor gets no error field, so the code is unauthorized for 401 or else
        // http_<status>; the body is read once in whichever branch runs.
        execute(req).use { resp ->
            if (!resp.isSuccessful) throw errFor(resp.code, null, resp.body?.string().orEmpty())
            resp.body?.string().orEmpty()
        }
    }

    // Deletes the account.
    suspend fun deleteAccount() {
        // The body carries the literal confirmation word "DELETE" alongside the DELETE method.
        val reqName = JSONObject().put("confirm", "DELETE")
        call("DELETE", "/api/me", reqName)
    }

    // A missing interested field reads as false.
    suspend fun premiumInterested(): Boolean = call("GET", "/api/premium/interest").optBoolean("interested")
    suspend fun premiumTap() { call("POST", "/api/premium/interest", JSONObject()) }

    suspend fun edit(id: String, body: String) {
        call("PATCH", "/api/messages/$id", JSONObject().put("body", body))
    }

    suspend fun delete(id: String) {
        call("DELETE", "/api/messages/$id")
    }

    /** Pins a message in the chat; a null messageId unpins. */
    suspend fun pinMessage(convId: String, messageId: String?) =
        call("POST", "/api/conversations/$convId/pin", JSONObject().put("message_id", messageId ?: JSONObject.NULL))

    /** The chat's pinned message, or null when none. */
    suspend fun pinned(convId: String): Msg? {
        val r = call("GET", "/api/conversations/$convId/pin")
        // Returns null when "pinned" is missing or JSON null.
        return if (r.has("pinned") && !r.isNull("pinned")) parseMsg(r.getJSONObject("pinned")) else null
    }

    // -> [{ id, body, send_at }]; an empty list when the response has no "scheduled" array.
    suspend fun scheduled(convId: String): List<SchedMsg> {
        // Each entry needs an id; body defaults to "" and send_at to 0.
        val a = call("GET", "/api/conversations/$convId/schedule").optJSONArray("scheduled") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            SchedMsg(
                o.getString("id"),
                o.optString("body", ""),
                o.optLong("send_at")
            )
        }
    }

    suspend fun cancelScheduled(id: String) { call("DELETE", "/api/schedule/$id") }

    suspend fun scheduleMessage(convId: String, body: String, sendAt: Long): JSONObject =
        call("POST", "/api/conversations/$convId/schedule", JSONObject().put("body", body).put("send_at", sendAt))

    suspend fun report(type: String, id: String, reason: String?): Boolean {
        // A null reason is removed by put, so the key is absent.
        val body = JSONObject().put("target_type", type).put("target_id", id).put("reason", reason)
        val resp = call("POST", "/api/reports", body)
        // Returns true when the server marks the report as a duplicate; an absent flag means
        // false.
        return resp.optBoolean("duplicate")
    }

    suspend fun react(id: String, emoji: String?) {
        // A null emoji is sent as explicit JSON null rather than omitted.
        call("PUT", "/api/messages/$id/reaction", JSONObject().put("emoji", emoji ?: JSONObject.NULL))
    }

    suspend fun markViewed(id: String) {
        call("POST", "/api/messages/$id/viewed")
    }

    suspend fun typing(convId: String) {
        call("POST", "/api/conversations/$convId/typing")
    }

    // Resolves a pasted URL into a link preview.
    suspend fun linkPreview(url: String): JSONObject =
        call("GET", "/api/link-preview?url=" + URLEncoder.encode(url, "UTF-8"))

    // upload: returns the public URL. kind is passed on to the backend when given.
    suspend fun upload(bytes: ByteArray, mime: String, kind: String? = null): String = withContext(Dispatchers.IO) {
        // kind is form-encoded when given; otherwise the bare path is used.
        val path = if (kind != null) "/api/upload?kind=" + URLEncoder.encode(kind, "UTF-8") else "/api/upload"
        // The body is the raw bytes under the caller's MIME type; toMediaType throws
        // IllegalArgumentException on a malformed mime before any request is made.
        val req = Request.Builder().url(BASE + path)
            .post(bytes.toRequestBody(mime.toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        execute(req).use { resp ->
            val text = resp.body?.string().orEmpty()
            // Same rules as call: a non-JSON body and a failed status both go through errFor.
            val json = runCatching { JSONObject(text) }
                .getOrElse { throw errFor(resp.code, null, text) }
            if (!resp.isSuccessful) throw errFor(resp.code, json.optString("error"), text)
            // A success without a url field throws JSONException, not ApiError.
            json.getString("url")
        }
    }

    // market ---------------------------------------------------------------------
    suspend fun marketListings(q: String, gov: String, cat: String): List<MarketListing> {
        // Filters are appended only when non-blank; q is form-encoded, while gov and cat go in as
        // given.
        var path = "/api/market/listings?limit=30"
        if (q.isNotBlank()) path += "&q=" + URLEncoder.encode(q, "UTF-8")
        if (gov.isNotBlank()) path += "&gov=" + gov
        if (cat.isNotBlank()) path += "&cat=" + cat
        // A missing listings array gives an empty list.
        val a = call("GET", path).optJSONArray("listings") ?: JSONArray()
        return (0 until a.length()).map { parseListing(a.getJSONObject(it)) }
    }

    suspend fun marketCreate(title: String, descr: String, price: Long?, gov: String, cat: String, photoId: String?): MarketListing {
        // title is always sent; blank strings and a null price or photo are omitted, and the photo
        // travels as photo_id.
        val body = JSONObject().put("title", title).apply {
            if (descr.isNotBlank()) put("descr", descr)
            if (price != null) put("price", price)
            if (gov.isNotBlank()) put("governorate", gov)
            if (cat.isNotBlank()) put("category", cat)
            if (photoId != null) put("photo_id", photoId)
        }
        return parseListing(call("POST", "/api/market/listings", body).getJSONObject("listing"))
    }

    // Both are POSTs with no arguments, so they carry the "{}" body from buildRequestBody.
    suspend fun marketSold(id: String) { call("POST", "/api/market/listings/$id/sold") }
    suspend fun marketRemove(id: String) { call("POST", "/api/market/listings/$id/remove") }
}
