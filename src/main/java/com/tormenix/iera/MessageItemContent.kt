/*
 * Renders one message row of a lazy list. The item at the index is cast to Msg and looked up again
 * in msgs to find its predecessor, and a centered time header is drawn above it when needed. The
 * message is then handed to Bubble with its status tick, a read label and two callbacks: one
 * stores a value in the shared voViewer state, and the other animates listState to the message
 * with a given id.
 */
package com.tormenix.iera

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MessageItemContent(
    private val items: List<Any>,
    private val msgs: List<Msg>,
    private val peerRead: Long,
    private val peerDeliv: Long,
    private val lastMine: Msg?,
    private val vm: AppVm,
    private val me: String,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val voViewer: MutableState<Any?>
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val m = item as Msg
        // indexOf relies on Msg equality. If m is absent from msgs, i is -1, getOrNull(-2) gives
        // null, and a header is drawn.
        val i = msgs.indexOf(m)
        val prevMsg = msgs.getOrNull(i - 1)
        // Date separator when the gap to the previous message exceeds one hour
        if (prevMsg == null || (m.createdAt - prevMsg.createdAt) > 3600000L) {
            val listText = listTime(m.createdAt)
            val tooltip = timeStr(m.createdAt)
            // When both formats give the same text, the tooltip is dropped so it isn't shown
            // twice. For example, equal texts "12:05" give "12:05 " with a trailing space.
            val map = if (listText == tooltip) null else tooltip
            val dateText = "${listText} ${map ?: ""}"
            Text(dateText, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), color = muted, fontSize = 11.sp, textAlign = TextAlign.Center)
        }
        val delivered = peerDeliv >= m.createdAt
        // A pending message is never counted as seen. Delivered has no such guard, but statusTick
        // tests pending first.
        val seen = !m.pending && peerRead >= m.createdAt
        // Seen and delivered both give the double tick; seen is passed to Bubble separately.
        val statusTick = if (m.pending) "🕓" else if (seen) "✓✓" else if (delivered) "✓✓" else "✓"
        // The read time appears only under the message held in lastMine, and only once peerRead
        // has reached that message's timestamp.
        val tick = if (m.pending) Str.t("x_sending") else if (m.id == lastMine?.id && seen) Str.t("read_time", "time" to timeStr(peerRead)) else null
        // Remembered without keys, so the lambda keeps the voViewer captured at first composition.
        val onPlayVideo = remember { { v: Any? -> voViewer.value = v } }
        val onScrollTo = remember(msgs, scope, listState) {
            { id: String ->
                val target = msgs.indexOfFirst { it.id == id }
                // An id not found gives -1 and no scroll. Otherwise the msgs index is passed
                // straight to animateScrollToItem as the list position.
                if (target >= 0) scope.launch { listState.animateScrollToItem(target) }
            }
        }
        Bubble(vm, m, msgs, me, statusTick, seen, tick, onPlayVideo, onScrollTo)
    }
}
