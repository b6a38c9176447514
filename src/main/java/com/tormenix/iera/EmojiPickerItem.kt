package com.tormenix.iera

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One cell in the emoji grid: a tap picks the emoji, a long press opens its tone menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyGridItemScope.EmojiPickerItem(
    items: List<Emoji>, index: Int, prefs: Prefs,
    onPick: (String) -> Unit, toneMenu: MutableState<Emoji?>, recents: MutableState<List<String>>,
) {
    val emoji = items[index]
    // Per-item callbacks are remembered so they stay the same instances across recompositions.
    val openToneMenu = remember(emoji) { { toneMenu.value = emoji } }
    val pick = remember(prefs, onPick, emoji) {
        {
            val chosen = prefs.applyTone(emoji)
            prefs.addRecent(chosen); recents.value = prefs.loadRecents()
            onPick(chosen)
        }
    }
    Box(Modifier.size(44.dp)
        .combinedClickable(onClick = pick, onLongClick = openToneMenu),
        contentAlignment = Alignment.Center) {
        Text(emoji.char, fontSize = 26.sp)
        val dismissToneMenu = remember { { toneMenu.value = null } }
        DropdownMenu(expanded = toneMenu.value == emoji, onDismissRequest = dismissToneMenu) {
            // Picking from the menu records the choice as recent and closes the menu.
            DropdownMenuItem(
                text = { Text(prefs.applyTone(emoji), fontSize = 24.sp) },
                onClick = {
                    val chosen = prefs.applyTone(emoji)
                    prefs.addRecent(chosen); recents.value = prefs.loadRecents()
                    onPick(chosen)
                    toneMenu.value = null
                },
            )
        }
    }
}
