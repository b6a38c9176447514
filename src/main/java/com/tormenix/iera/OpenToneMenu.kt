package com.tormenix.iera

import androidx.compose.runtime.MutableState

/** Open an emoji's skin-tone sheet when it has tones; no-op for plain emoji. */
private class OpenToneMenu(private val e: Emoji, private val toneMenu: MutableState<Emoji?>) : () -> Unit {
    override fun invoke() {
        // Emoji with no tones leave the sheet state unchanged, so nothing opens.
        if (e.tones.isNotEmpty()) setToneMenu(toneMenu, e)
    }
}

/** Shows the tone sheet of [e]; null closes it. */
internal fun setToneMenu(toneMenu: MutableState<Emoji?>, e: Emoji?) { toneMenu.value = e }
