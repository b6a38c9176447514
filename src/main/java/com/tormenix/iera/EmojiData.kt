package com.tormenix.iera

import android.content.Context
import android.graphics.Paint

object EmojiData {
    val groupIcons = listOf("😀", "👋", "🐻", "🍔", "✈️", "⚽", "💡", "❤️", "🏁")
    val groupNames = listOf(Str.t("x_smileys"), Str.t("x_people"), Str.t("x_nature"), Str.t("x_food"), Str.t("x_travel"), Str.t("x_activities"), Str.t("x_objects"), Str.t("x_symbols"), Str.t("x_flags"))

    private var cache: List<Emoji>? = null

    fun load(ctx: Context): List<Emoji> {
        // Parsed once; later calls return the cached list whatever Context is passed.
        cache?.let { return it }
        val paint = Paint()
        // A Paint that reports no glyph even for "A" cannot tell (Robolectric's legacy graphics
        // answers false for every text); then every emoji is kept.
        val canCheck = paint.hasGlyph("A")
        val list = ctx.assets.open("emoji.tsv").bufferedReader().useLines { lines ->
            lines.mapNotNull { line ->
                val f = line.split("\t")
                // Lines with fewer than three tab fields, such as blank lines, are skipped.
                if (f.size < 3) return@mapNotNull null
                val ch = f[1]
                if (canCheck && !paint.hasGlyph(ch)) return@mapNotNull null   // skip unrenderable glyphs
                val tones = if (f.size > 3 && f[3].isNotBlank())
                    f[3].split(" ").filter { !canCheck || paint.hasGlyph(it) } else emptyList()
                // Tones are kept only when all five pass the glyph check; a non-numeric group
                // throws.
                Emoji(f[0].toInt(), ch, f[2], if (tones.size == 5) tones else emptyList())
            }.toList()
        }
        cache = list
        return list
    }
}
