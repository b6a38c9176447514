/*
 * Stores the app's sign-in token, cached user JSON and user settings in one private
 * SharedPreferences file named "iera", each property reading and writing its own key. Every setter
 * uses apply(), so a new value can be read back at once while the disk write happens in the
 * background. Defaults on read mean a missing key never surfaces as null except for the nullable
 * properties.
 */
package com.tormenix.iera

import android.content.Context

class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("iera", Context.MODE_PRIVATE)
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()
    var userJson: String?
        get() = sp.getString("user", null)
        set(v) = sp.edit().putString("user", v).apply()
    /**
     * Generic string getter: returns d both when the key is absent and when getString yields null,
     * so callers always get a non-null String.
     */
    fun gs(k: String, d: String): String = sp.getString(k, d) ?: d
    /**
     * Generic setter paired with gs for keys that have no dedicated property.
     */
    fun ps(k: String, v: String) = sp.edit().putString(k, v).apply()
    // settings
    var bg: String
        get() = sp.getString("bg", "auto") ?: "auto"
        set(v) = sp.edit().putString("bg", v).apply()
    var cc: String
        get() = sp.getString("cc", "20") ?: "20"
        set(v) = sp.edit().putString("cc", v).apply()
    var lang: String
        get() = sp.getString("lang", "en") ?: "en"
        set(v) = sp.edit().putString("lang", v).apply()
    var recentEmoji: String
        get() = sp.getString("recentEmoji", "") ?: ""
        set(v) = sp.edit().putString("recentEmoji", v).apply()
    // recentEmoji as a list: blank pieces dropped; a pick moves to the front, at most 32 kept
    fun loadRecents(): List<String> = recentEmoji.split(" ").filter { it.isNotBlank() }
    fun addRecent(s: String) { recentEmoji = (listOf(s) + loadRecents().filter { it != s }).take(32).joinToString(" ") }
    /** The stored skin tone (1..5) picks from [Emoji.tones]; 0 or an emoji without tones gives the base char. */
    fun applyTone(e: Emoji): String = e.tones.getOrNull(sp.getInt("tone", 0) - 1) ?: e.char
    var sounds: Boolean
        get() = sp.getBoolean("sounds", true)
        set(v) = sp.edit().putBoolean("sounds", v).apply()

    // push notifications
    var fcmToken: String?
        get() = sp.getString("fcmToken", null)
        set(v) = sp.edit().putString("fcmToken", v).apply()
    // pending sends (JSON array)
    var outbox: String
        get() = sp.getString("outbox", "[]") ?: "[]"
        set(v) = sp.edit().putString("outbox", v).apply()

    // app PIN lock
    var pinHash: String?
        get() = sp.getString("pinHash", null)
        set(v) = sp.edit().putString("pinHash", v).apply()
    /**
     * Defaults to false, so the lock is off until something sets it true.
     */
    var appLock: Boolean
        get() = sp.getBoolean("appLock", false)
        set(v) = sp.edit().putBoolean("appLock", v).apply()

    /**
     * Null means no image file has been chosen.
     */
    var bgFile: String?                  // optional background image file
        get() = sp.getString("bgFile", null)
        set(v) = sp.edit().putString("bgFile", v).apply()
}
