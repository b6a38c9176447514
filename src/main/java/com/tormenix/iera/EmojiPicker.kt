/*
 * Shows a searchable, tabbed emoji grid and reports each chosen emoji through onPick while keeping
 * a persisted most-recent-first list. The catalogue loads once on a background dispatcher into
 * state, and until it arrives only a spinner shows. The visible list is derived on each
 * recomposition from three states: a non-blank search query wins, otherwise group -1 shows recents
 * and any other value shows that catalogue group. Every tap and variant choice goes through pick,
 * which updates recents, writes them to prefs and then calls onPick, while a long-press on an
 * emoji with tones opens a dialog of its variants.
 */
package com.tormenix.iera

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Emoji picker with search and group tabs. Recent emoji persist across sessions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EmojiPicker(prefs: Prefs, onPick: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var emojis by remember { mutableStateOf<List<Emoji>>(emptyList()) }
    // Keyed on Unit, so the load runs once while this picker stays in composition, and
    // Dispatchers.Default keeps the parsing off the main thread.
    LaunchedEffect(Unit) { emojis = withContext(Dispatchers.Default) { loadEmojis(context) } }

    // Recents are stored as one space-joined string; blank pieces are dropped so an empty
    // preference yields an empty list rather than one empty entry.
    var recent by remember { mutableStateOf(prefs.recentEmoji.split(" ").filter { it.isNotBlank() }) }
    var search by remember { mutableStateOf("") }
    // Group -1 means the recents tab, and a user with no recents starts on group 0 instead.
    var group by remember { mutableStateOf(if (recent.isEmpty()) 0 else -1) }
    var selected by remember { mutableStateOf<Emoji?>(null) }  // long-press → variants

    fun pick(s: String) {
        // Moves s to the front, drops its older copy and keeps at most 32, e.g. recents [a, b, c]
        // and picking b gives [b, a, c].
        recent = (listOf(s) + recent.filter { it != s }).take(32)
        // Written back in the same space-joined form that the initial read splits.
        prefs.recentEmoji = recent.joinToString(" ")
        onPick(s)
    }

    // Search takes precedence over the selected tab.
    val shown = when {
        search.isNotBlank() -> {
            // The query is trimmed and lowercased, so "  Cat " is matched as the substring "cat"
            // within each name.
            val q = search.trim().lowercase()
            emojis.filter { it.name.contains(q) }
        }
        // Recent strings are wrapped as Emoji with group -1 and an empty list, so a long-press on
        // them opens no variant dialog.
        group == -1 -> recent.map { Emoji(-1, it, "", emptyList()) }
        else -> emojis.filter { it.group == group }
    }

    Column(modifier.background(panelLo), verticalArrangement = Arrangement.Top) {
        // ── search bar
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(18.dp)).background(panelHi)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = muted)
                Spacer(Modifier.width(8.dp))
                // Weight gives the field the row's remaining width, and the hint text sits under
                // the field in the same Box, showing only while the query is empty.
                Box(Modifier.weight(1f)) {
                    if (search.isEmpty()) Text(Str.t("search_emoji_english"), color = muted, fontSize = 14.sp)
                    androidx.compose.foundation.text.BasicTextField(
                        value = search, onValueChange = { search = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = fg, fontSize = 14.sp),
                        singleLine = true,
                        cursorBrush = androidx.compose.ui.graphics.SolidColor(green),
                    )
                }
            }
        }

        // ── group tabs
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.Top) {
            // Tab -1 is recents, and the rest pair each group icon with its index, which is the
            // group value the grid filters on.
            val tabs = listOf(-1 to "\uD83D\uDD58") + EmojiData.groupIcons.mapIndexed { i, g -> i to g }
            for ((idx, icon) in tabs) {
                // A tab is highlighted only when no search is active, and tapping one clears the
                // search so that tab's list shows.
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                        .background(if (group == idx && search.isBlank()) Th.recv else Color.Transparent)
                        .combinedClickable(onClick = { group = idx; search = "" })
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(icon, fontSize = 18.sp) }
            }
        }

        // ── grid
        if (emojis.isEmpty()) {
            // Checked before shown, so even the recents tab waits for the catalogue to load.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
        } else if (shown.isEmpty()) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // Only the recents tab, outside search, says nothing has been picked yet.
                Text(if (search.isNotBlank() || group != -1) Str.t("no_emoji_found") else Str.t("no_recent_emoji_yet"), color = muted)
            }
        } else {
            // Adaptive(44.dp) fits as many columns as the width allows, each at least 44 dp wide.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(44.dp),
                modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 6.dp),
            ) {
                // The key joins group and char, so the same emoji under recents (-1) and under
                // group 3 gets the distinct keys "-1" + char and "3" + char.
                items(shown, key = { it.group.toString() + it.char }) { e ->
                    Box(
                        Modifier.padding(2.dp).aspectRatio(1f).clip(RoundedCornerShape(10.dp))
                            .combinedClickable(
                                onClick = { pick(e.char) },
                                onLongClick = { if (e.tones.isNotEmpty()) selected = e },
                            ),
                        contentAlignment = Alignment.Center,
                    ) { Text(e.char, fontSize = 28.sp) }

                    // ── variant fan on long-press.
                    if (selected == e) {
                        // Emitted inside the item whose emoji is selected, so only that item shows
                        // a dialog; picking any variant, the base char included, also clears
                        // selected to close it.
                        AlertDialog(
                            onDismissRequest = { selected = null },
                            containerColor = panelHi,
                            title = { Text(e.char, fontSize = 32.sp) },
                            text = {
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    (listOf(e.char) + e.tones).forEach { v ->
                                        Box(
                                            Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(Th.recv)
                                                .combinedClickable(onClick = { pick(v); selected = null }),
                                            contentAlignment = Alignment.Center,
                                        ) { Text(v, fontSize = 26.sp) }
                                    }
                                }
                            },
                            confirmButton = {},
                            dismissButton = { TextButton(onClick = { selected = null }) { Text("Close", color = orange) } },
                        )
                    }
                }
            }
        }
    }
}

/** The emoji catalogue, parsed once from assets/emoji.tsv. */
private fun loadEmojis(ctx: android.content.Context): List<Emoji> = EmojiData.load(ctx)
