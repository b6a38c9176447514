package com.tormenix.iera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Add button label: shows whether the pack is already added. */
@Composable
internal fun RowScope.StickerAddLabel(pack: StickerPack) {
    // Both states use 13.sp; only the text follows pack.added.
    if (pack.added) Text(Str.t("x_added"), fontSize = 13.sp) else Text(Str.t("add"), fontSize = 13.sp)
}
