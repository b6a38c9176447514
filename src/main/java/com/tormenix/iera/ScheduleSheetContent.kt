/*
 * Draws a scheduling panel that previews the draft text and offers three presets labelled 1, 3 and
 * 24 hours. Tapping a preset sets an error on vm if the draft is blank. Otherwise it asks vm to
 * schedule the trimmed text at the time scheduleAt computes from now, then closes the panel
 * through schedOpen. The draft is cleared and a notice set only when the result callback reports
 * success.
 */
package com.tormenix.iera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ScheduleSheetContent(
    private val text: MutableState<String>,
    private val vm: AppVm,
    private val now: Long,
    private val schedOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.widthIn(min = 240.dp).clip(RoundedCornerShape(20.dp)).background(panel).padding(18.dp)) {
            Text(Str.t("schedule_message"), color = fg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // The preview shows at most the first 80 characters, in up to two lines.
            Text(if (text.value.isBlank()) Str.t("write_a_message_first") else text.value.take(80), color = muted, fontSize = 13.sp, maxLines = 2)
            Spacer(Modifier.height(10.dp))
            val presets = listOf(1L to Str.t("in_1_hour"), 3L to Str.t("in_3_hours"), 24L to Str.t("in_24_hours"))
            presets.forEach { preset ->
                val onSchedule = remember(text, vm, now, preset.first, schedOpen) {
                    {
                        if (text.value.isBlank()) { vm.error = Str.t("write_a_message_first") } else {
                            vm.scheduleMessage(text.value.trim(), scheduleAt(now, preset.first)) { if (it) { text.value = ""; vm.error = null; vm.notice = Str.t("scheduled") } }
                            // The panel closes whether or not scheduling later succeeds; on
                            // failure the draft text stays in place.
                            schedOpen.value = false
                        }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onSchedule).padding(horizontal = 12.dp, vertical = 12.dp)) {
                    Text(preset.second, color = fg, fontSize = 15.sp)
                }
            }
        }
    }
}
