/*
 * Renders one entry of a horizontal stories strip for a lazy list: a circular avatar inside a
 * ring, with the first word of the user's name underneath. The ring uses the accent color until
 * the group counts as seen, then a faded muted color. A group with no stories counts as seen,
 * because all() is true on an empty list. Tapping the entry opens the story viewer at this item's
 * index through the view model.
 */
package com.tormenix.iera

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class StoriesStripItem(
    private val items: List<StoryGroup>,
    private val vm: AppVm,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val g = items[index]
        // The ring is dimmed once every story of the group has been seen.
        val seen = g.stories.all { it.seen }
        // Keyed on vm and index, so recompositions reuse the same click lambda until one of them
        // changes.
        val tap: () -> Unit = remember(vm, index) { storiesStripItemClick(vm, index) }
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = tap)) {
            // The 62dp box minus 4dp padding on each side leaves 54dp for the centered avatar.
            Box(modifier = Modifier.size(62.dp).border(2.5.dp, if (!seen) accent else muted.copy(alpha = 0.4f), CircleShape).padding(4.dp), contentAlignment = Alignment.Center) {
                Avatar(g.user, 50)
            }
            // Shows the text before the first space, e.g. "Blue Sky" shows "Blue". A name with no
            // space shows whole.
            Text(g.user.name.split(" ")[0], color = muted, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(top = 4.dp).widthIn(max = 62.dp))
        }
    }
}

// Opens the story viewer at position i of the feed.
fun storiesStripItemClick(vm: AppVm, i: Int): () -> Unit = { vm.openStory(i) }
