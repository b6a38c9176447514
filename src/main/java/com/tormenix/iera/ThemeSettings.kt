/*
 * Keeps the appearance settings as Compose state in one object, so composables reading any derived
 * colour recompose when a setting changes. The public properties write through to private state
 * holders. The colour getters recompute from dark, the royal check and the accent on each read
 * instead of caching.
 */
package com.tormenix.iera

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

object Th {
    /**
     * Defaults are dark mode, midnight theme and violet accent; strings not matched below fall
     * through to else branches or the violet fallback.
     */
    private val modeState = mutableStateOf("dark")
    private val themeState = mutableStateOf("midnight")
    private val accState = mutableStateOf("violet")
    private val bubbleState = mutableStateOf("rounded")
    private val iconState = mutableStateOf("round")
    private val animState = mutableStateOf("full")
    /**
     * Read only when mode is "auto"; its default of true makes auto behave as dark until it is
     * set.
     */
    private val sysDarkState = mutableStateOf(true)
    private val perChatState = mutableStateOf<Map<String, String>>(emptyMap())

    var mode: String
        get() = modeState.value
        set(value) { modeState.value = value }

    var theme: String
        get() = themeState.value
        set(value) { themeState.value = value }

    var acc: String
        get() = accState.value
        set(value) { accState.value = value }

    var bubble: String
        get() = bubbleState.value
        set(value) { bubbleState.value = value }

    var icon: String
        get() = iconState.value
        set(value) { iconState.value = value }

    var anim: String
        get() = animState.value
        set(value) { animState.value = value }

    var sysDark: Boolean
        get() = sysDarkState.value
        set(value) { sysDarkState.value = value }

    var perChat: Map<String, String>
        get() = perChatState.value
        set(value) { perChatState.value = value }

    /**
     * Any other mode string, known or not, gives false and so selects the light colours.
     */
    val dark: Boolean get() = when (mode) {
        "dark" -> true
        "auto" -> sysDark
        else -> false
    }

    private val royal: Boolean get() = theme == "royal"

    /**
     * Light colours ignore the theme, while dark picks royal or default shades; e.g. mode "auto"
     * with sysDark false gives 0xFFF4F4FA.
     */
    val ink: Color get() = if (dark) (if (royal) Color(0xFF150A2E) else Color(0xFF0B0B14)) else Color(0xFFF4F4FA)
    val panel: Color get() = if (dark) (if (royal) Color(0xFF241245) else Color(0xFF1C1C2A)) else Color(0xFFFFFFFF)
    val panelHi: Color get() = if (dark) (if (royal) Color(0xFF31205A) else Color(0xFF22222C)) else Color(0xFFE8E8F1)
    val panelLo: Color get() = if (dark) (if (royal) Color(0xFF1C0F3C) else Color(0xFF14141C)) else Color(0xFFECECF5)
    val fg: Color get() = if (dark) (if (royal) Color(0xFFF6F0FF) else Color.White) else Color(0xFF14141F)
    val muted: Color get() = if (dark) (if (royal) Color(0xFFB39DDB) else Color(0xFF8E8EA0)) else Color(0xFF6B6B7C)
    val recv: Color get() = if (dark) (if (royal) Color(0xFF31205A) else Color(0xFF2A2A33)) else Color(0xFFE2E2EC)

    // Unknown accents fall back to the violet palette
    val accent: Color get() = (accentPalettes[acc] ?: accentPalettes["violet"]!!)[0]
    val sent1: Color get() = (accentPalettes[acc] ?: accentPalettes["violet"]!!)[0]
    val sent2: Color get() = (accentPalettes[acc] ?: accentPalettes["violet"]!!)[1]

    /**
     * Light mode is checked first, so the royal theme in light mode still yields "daylight".
     */
    val defaultBg: String get() = when {
        !dark -> "daylight"
        royal -> "royal"
        else -> "midnight"
    }
}
