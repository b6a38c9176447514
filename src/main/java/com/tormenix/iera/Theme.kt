/*
 * Defines the named accent palettes and top-level colour getters that forward to Th on every read,
 * so each access reflects the current mode, theme and accent.
 */
package com.tormenix.iera

import androidx.compose.ui.graphics.Color

/**
 * Each entry holds two colours: Th uses index 0 for accent and sent1, and index 1 for sent2.
 */
val accentPalettes = linkedMapOf(
    "violet" to listOf(Color(0xFF7B5CFF), Color(0xFF4F7BFF)),
    "blue"   to listOf(Color(0xFF2AABEE), Color(0xFF1D8FD6)),
    "green"  to listOf(Color(0xFF34D399), Color(0xFF10B981)),
    "orange" to listOf(Color(0xFFFBBF24), Color(0xFFF97316)),
    "pink"   to listOf(Color(0xFFF472B6), Color(0xFFEC4899)),
    "red"    to listOf(Color(0xFFF87171), Color(0xFFEF4444))
)

val fg: Color get() = Th.fg
val panelLo: Color get() = Th.panelLo
val panelHi: Color get() = Th.panelHi
val muted: Color get() = Th.muted
val panel: Color get() = Th.panel
val recv: Color get() = Th.recv
val sent1: Color get() = Th.sent1
val sent2: Color get() = Th.sent2
val accent: Color get() = Th.accent
val ink: Color get() = Th.ink
// Fixed palette colours, the same in every theme.
val green: Color get() = accentPalettes["green"]!![0]
val orange: Color get() = accentPalettes["orange"]!![0]
