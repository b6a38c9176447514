package com.tormenix.iera

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
) {
  @Composable
  @Suppress("UNUSED_PARAMETER")
  operator fun invoke(
      scope: LazyItemScope,
      index: Int
  ): Unit {
      val msg = items.get(index)
      // prev is looked up in msgs, not items, at the first equal message. It is null when msg is
      // first in msgs or absent from it, because indexOf gives -1 and getOrNull(-2) is null.
      var prev:
          Msg? = msgs.getOrNull(msgs.indexOf(msg) - 1)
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
              textAlign = TextAlign.Center)
      // Only the latest own message gets a status. It shows the read time once peerRead is at or
      // after its creation time, and a double tick otherwise.
      Bubble(
          vm = vm,
          m = msg,
          all = msgs,
          currentUserId = me,
          status =
              if (msg.id == lastMine?.id && peerRead >= msg.createdAt) Str.t("read_time", "time" to timeStr(peerRead))
            else if (msg.id == lastMine?.id) "✓✓" else null,
          read = msg.id == lastMine?.id && peerRead >= msg.createdAt,
          meta = null)
  }
  }
