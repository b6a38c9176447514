package com.tormenix.iera

import java.util.ArrayList
import org.json.JSONObject

val BASE = "https://chat-api.example"

// JSON → models

fun parseUser(o: JSONObject): User {
    val links = mutableMapOf<String, String>()
    // Every key of "links" is copied as a string; a missing object gives an empty map.
    o.optJSONObject("links")?.let { l -> l.keys().forEach { k -> links[k] = l.optString(k) } }
    // has_password defaults to true and lang to "en" when absent.
    return User(o.getString("id"), o.optString("display_name", Str.t("x_user")),
        o.str("avatar_url"), o.optBoolean("has_password", true), o.str("badge"),
        o.str("username"), o.str("bio"),
        links, o.optString("lang", "en"))
}

fun parseMsg(o: JSONObject): Msg {
    val rx = mutableListOf<Reaction>()
    o.optJSONArray("reactions")?.let { a ->
        for (i in 0 until a.length()) { val r = a.getJSONObject(i)
            rx.add(Reaction(r.getString("user_id"), r.getString("emoji"))) }
    }
    // The false after forwarded is never read from JSON.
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

fun parsePoll(o: JSONObject): Poll {
    val opts = ArrayList<PollOpt>()
    val a = o.getJSONArray("options")
    for (i in 0 until a.length()) {
        val p = a.getJSONObject(i)
        opts.add(PollOpt(p.optString("text"), p.optInt("count")))
    }
    val mine = ArrayList<Int>()
    // A missing my_votes array leaves the list empty.
    o.optJSONArray("my_votes")?.let { ma -> for (i in 0 until ma.length()) mine.add(ma.getInt(i)) }
    return Poll(o.optString("question"), opts, o.optBoolean("multi"), o.optBoolean("closed"),
        o.optInt("total_voters"), mine)
}

fun parseListing(o: JSONObject): MarketListing {
    val seller = o.optJSONObject("seller")
    return MarketListing(o.getString("id"), o.optString("title"), o.str("descr"),
        if (o.has("price") && !o.isNull("price")) o.optLong("price") else null,
        o.str("governorate"), o.str("category"), o.str("photo_url"),
        o.optLong("created_at"), o.optBoolean("mine", false),
        seller?.optString("id") ?: "",
        seller?.optString("display_name"))
}

fun parseGroup(o: JSONObject) = Group(o.getString("id"), o.optString("name"),
    o.str("description"), o.str("avatar_url"),
    o.optBoolean("only_admins_send", false), o.optInt("member_count"),
    o.str("my_role"), o.optString("kind", "group"), o.str("handle"),
    o.optBoolean("featured", false), o.optBoolean("verified", false))

/**
 * Missing bg falls back to "#7B5CFF"; missing view_count to 0.
 */
fun parseStory(o: JSONObject) = Story(o.getString("id"), o.optString("kind", "text"),
    o.str("text"), o.optString("bg", "#7B5CFF"), o.str("media_url"),
    o.optLong("created_at"), o.optBoolean("seen", false), o.optInt("view_count", 0))

/** Treat JSON null OR a missing key as null. `optString` won't do here — it returns
 *  the string "null" for JSONObject.NULL. */
fun JSONObject.str(k: String): String? =
    if (isNull(k) || !has(k)) null else getString(k)
