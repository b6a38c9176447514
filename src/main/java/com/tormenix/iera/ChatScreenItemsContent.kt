package com.tormenix.iera

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One chat row: a time header when over an hour passed since the previous message, then the bubble
class ChatScreenItemsContent(
    private val items: List<Msg>,
    private val msgs: List<Msg>,
    private val vm: AppVm,
    private val me: String,
    private val lastMine: Msg?,
    private val peerRead: Long
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override operator fun invoke(
      `$this$items`: LazyItemScope,
      index: Int,
      `$composer`: Composer,
      `$changed`: Int
  ): Unit {
    var `$dirty` = `$changed`
    if ((`$changed` and 0b0110) == 0) `$dirty` = `$dirty` or 
        if (`$composer`.changed(`$this$items`)) 0b0100 else 0b0010
    if ((`$changed` and 0b00110000) == 0) `$dirty` = `$dirty` or 
        if (`$composer`.changed(index)) 0b00100000 else 0b00010000
    // The row is skipped only when neither scope nor index was reported changed and the composer
    // allows skipping.
    if ((`$dirty` and 0b10010011) == 0b10010010 && `$composer`.skipping) `$composer`.skipToGroupEnd()
    else {
      if (isTraceInProgress()) traceEventStart(
          -632812321, `$dirty`, -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      val msg = items.get(index)
      `$composer`.startReplaceGroup(1497762397)
      // prev is looked up in msgs, not items, at the first equal message. It is null when msg is
      // first in msgs or absent from it, because indexOf gives -1 and getOrNull(-2) is null.
      var prev:
          Msg? = msgs.getOrNull(msgs.indexOf(msg) - 1)
      `$composer`.startReplaceGroup(-2029892114)
      // Gap in milliseconds: 3_600_000 is one hour. For example, 10:00 then 11:30 shows a header,
      // while 10:00 then 10:45 does not.
      if (prev == null || msg.createdAt - prev.createdAt > 3_600_000)
          // When timeStr equals listTime, the time is dropped so it is not shown twice, leaving
          // listTime plus a trailing space.
          Text(
              text = listTime(msg.createdAt) + " " +
                timeStr(msg.createdAt).takeUnless(
                    listTime(msg.createdAt)::equals).orEmpty(),
              modifier = Modifier
                  .fillMaxWidth()
                  .padding(vertical = 8.dp),
              color = muted,
              fontSize = 11.sp,
              textAlign = TextAlign.Center,
              `$composer` = `$composer`,
              `$changed` = 3504)
      `$composer`.endReplaceGroup()
      // Only the latest own message gets a status. It shows Read once peerRead is at or after its
      // creation time, and Delivered otherwise.
      Bubble(
          vm = vm,
          m = msg,
          all = msgs,
          me = me,
          status =
              if (msg.id == lastMine?.id && peerRead >= msg.createdAt) "Read ${timeStr(peerRead)}"
            else if (msg.id == lastMine?.id) "Delivered" else null,
          `$composer` = `$composer`,
          `$changed` = 0)
      `$composer`.endReplaceGroup()
      if (isTraceInProgress()) traceEventEnd()
    }
  }
  }
