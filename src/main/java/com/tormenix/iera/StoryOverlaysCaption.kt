/*
 * Shows a centered, faded white prompt on a story overlay. It reads the caption prompt while a
 * photo is set and the status prompt otherwise. Reading photo.value during composition makes the
 * text recompose whenever the photo changes.
 */
package com.tormenix.iera

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

class StoryOverlaysCaption(
    private val photo: MutableState<Uri?>,
) {
    @Composable
    operator fun invoke() {
        val caption = if ((photo.value != null)) Str.t("add_a_caption") else Str.t("type_a_status")
        Text(caption, modifier = Modifier.fillMaxWidth(), color = Color.White.copy(alpha = 0.6f), fontSize = 22.sp, textAlign = TextAlign.Center)
    }
}
