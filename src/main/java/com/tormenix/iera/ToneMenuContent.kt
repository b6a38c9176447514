/*
 * Draws an emoji and its skin-tone variants as a row of tappable glyphs. A tap sends the value
 * through pickEmoji, which stores it as most recent, reloads the shown recents and passes it to
 * onPick. Then toneMenu is set to null so the sheet closes.
 */
package com.tormenix.iera

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The skin-tone picker sheet contents: base emoji + its tones; tap one to pick it and close the sheet. */
private class ToneMenuContent(
    private val e: Emoji, private val prefs: Prefs,
    private val onPick: (String) -> Unit, private val recents: MutableState<List<String>>,
    private val toneMenu: MutableState<Emoji?>,
) {
    /**
     * The opt-in covers the experimental combinedClickable used below.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable operator fun invoke(columnScope: ColumnScope) {
        // The base character always comes first, then each tone in list order. With no tones, the
        // row holds only the base emoji.
        Row(modifier = Modifier.padding(horizontal = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            (listOf(e.char) + e.tones).forEach { v ->
                Text(v,
                    modifier = Modifier.combinedClickable(
                        onClick = { pickEmoji(prefs, onPick, recents, v); setToneMenu(toneMenu, null) },
                    ).padding(4.dp),
                    fontSize = 26.sp)
            }
        }
    }
}
