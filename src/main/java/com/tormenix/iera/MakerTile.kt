/*
 * Draws a 76dp rounded tile with a plus icon inside a lazy grid cell. Tapping it sets the shared
 * maker flag to true, and whatever reads that flag reacts. The tile never resets the flag itself.
 */
package com.tormenix.iera

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** The grid's first cell — opens the video-to-sticker maker. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyGridItemScope.MakerTile(maker: MutableState<Boolean>) {
    // Padding comes before size, so the cell takes 84dp with the 76dp square inside it; clip comes
    // before background, so the fill follows the rounded corners.
    Box(
        Modifier.padding(4.dp).size(76.dp).clip(RoundedCornerShape(14.dp)).background(panelHi)
            .combinedClickable(onClick = { maker.value = true }),
        contentAlignment = Alignment.Center) {
        // The tile has no visible text, so the localized label serves as its accessibility
        // description.
        Icon(Icons.Filled.Add, contentDescription = Str.t("make_sticker"), modifier = Modifier.size(30.dp), tint = fg)
    }
}
