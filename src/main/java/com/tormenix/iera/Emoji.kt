package com.tormenix.iera

// ── Emoji catalog ───────────────────────────────────────────────────────────
// Emoji parsed from a bundled TSV (group, char, name, skin-tone variants).
// Glyphs the installed fonts can't render are dropped by checking each char's
// glyph coverage against Paint.

data class Emoji(val group: Int, val char: String, val name: String, val tones: List<String>)
