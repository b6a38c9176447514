package com.tormenix.iera

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

@Composable
fun Bubble(vm: AppVm, m: Msg, all: List<Msg>, currentUserId: String?, status: String?, read: Boolean, meta: String?, onOpen: (Msg) -> Unit = {}, onJump: (String) -> Unit = {}) {
    val mine = m.senderId == currentUserId
    // Text on your own bubbles is white. Every faded label, divider and deleted background is
    // derived from this colour.
    val tc = if (mine) Color.White else fg
    // system event → centred muted pill, not a chat bubble
    if (m.type == "system") {
        Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
            Text(m.body ?: "", color = muted, fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(panelHi).padding(horizontal = 12.dp, vertical = 4.dp))
        }
        // This return comes before the menu state, so system rows never get a menu or reactions.
        return
    }
    var menu by remember { mutableStateOf(false) }
    var report by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start, verticalArrangement = Arrangement.Top) {
        // Th.bubble controls the shape: pill = rounded all-round (default),
        // sharp = nearly-square, classic = round with one notched tail.
        val shape = when (Th.bubble) {
            "sharp" -> RoundedCornerShape(6.dp)
            "classic"  -> RoundedCornerShape(12.dp, 12.dp, if (mine) 2.dp else 12.dp, if (!mine) 2.dp else 12.dp)
            else -> RoundedCornerShape(18.dp)
        }
        val bg = when {
            // The sticker case is checked first only for live stickers, so a deleted sticker falls
            // through to the translucent deleted bubble.
            m.type == "sticker" && !m.deleted -> Modifier                              // stickers float, no bubble
            // A deleted message gets a faint bubble in the text colour, whoever sent it.
            m.deleted -> Modifier.clip(shape).background(tc.copy(alpha = 0.2f))
            mine -> Modifier.clip(shape).background(sent1)
            else -> Modifier.clip(shape).background(recv)
        }
        Box(contentAlignment = Alignment.TopStart) {
            // A long press opens the menu only for messages that are neither deleted nor pending.
            // A plain tap does something only on a live voice note. Live images and stickers get 3
            // dp padding so the media nearly fills the bubble.
            Column(
                modifier = bg.widthIn(max = 300.dp).combinedClickable(onLongClick = { if (!m.deleted && !m.pending) menu = true }) { if (m.type == "voice" && !m.deleted) vm.togglePlay(m) }.padding(horizontal = if ((m.type == "image" || m.type == "sticker") && !m.deleted) 3.dp else 12.dp, vertical = if ((m.type == "image" || m.type == "sticker") && !m.deleted) 3.dp else 8.dp)
            ) {
                // inside a group, show the sender's name above their message (not for own/channel)
                val g = vm.openGroup
                if (g != null && !g.isChannel && !mine && !m.deleted) {
                    // Names come from the loaded member list, so a sender missing from it gets no
                    // name line.
                    val who = vm.groupMembers.firstOrNull { it.user.id == m.senderId }?.user?.name
                    if (who != null) Text(who, color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                // reply quote — tap jumps to the quoted message
                val rt = m.replyTo
                if (rt != null) {
                    // If the quoted message is not in `all`, no quote is drawn at all.
                    val r = all.find { it.id == rt }
                    if (r != null) Row(Modifier.padding(bottom = 4.dp).height(IntrinsicSize.Min).clip(RoundedCornerShape(6.dp)).clickable { onJump(rt) }) { Box(Modifier.width(2.dp).fillMaxHeight().background(tc.copy(alpha = 0.6f))); Text(preview(r, null), color = tc.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 2, modifier = Modifier.padding(start = 6.dp)) }
                }
                if (m.forwarded && !m.deleted) {
                    Text(Str.t("forwarded"), color = tc.copy(alpha = 0.6f), fontSize = 11.sp, fontStyle = androidx.compose.ui.text.font.FontStyle.Italic, modifier = Modifier.padding(bottom = 2.dp))
                }
                if (m.deleted) {
                    Text(Str.t("message_deleted"), color = muted, fontSize = 14.sp, fontStyle = androidx.compose.ui.text.font.FontStyle.Italic)
                } else if (m.type == "image" && m.viewOnce) {
                    // view-once photo — opens once, then shows as opened
                    val opened = m.viewedAt != null || m.mediaUrl == null
                    Row(Modifier.clip(RoundedCornerShape(12.dp)).clickable(enabled = !mine && !opened) { onOpen(m) }.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("🔥", fontSize = 20.sp); Spacer(Modifier.width(10.dp))
                        Text(if (opened && !mine) Str.t("view_once_photo_opened") else Str.t("view_once_photo"),
                            color = if (opened) muted else tc, fontSize = 15.sp)
                        Spacer(Modifier.width(10.dp)); Text(if (mine) if (opened) Str.t("x_opened") else Str.t("x_sent") else if (opened) "" else Str.t("tap_to_view"), color = tc.copy(alpha = 0.6f), fontSize = 12.sp)
                    }
                } else when (m.type) {
                    "image" -> {
                        AsyncImage(mediaUrl(m.mediaUrl ?: ""), null, Modifier.clip(RoundedCornerShape(17.dp)).widthIn(max = 260.dp).heightIn(max = 340.dp), contentScale = ContentScale.FillWidth)
                    }
                    "sticker" -> {
                        // stickers at a fixed size, no bubble
                        AsyncImage(mediaUrl(m.mediaUrl ?: ""), null, imageLoader = rememberAnimLoader(), modifier = Modifier.size(150.dp), contentScale = ContentScale.Fit)
                    }
                    "video" -> Row(Modifier.clip(RoundedCornerShape(12.dp)).clickable { openMedia(vm, mediaUrl(m.mediaUrl ?: ""), null) }.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("🎬", fontSize = 20.sp); Spacer(Modifier.width(10.dp))
                        Column {
                            Text(Str.t("video"), color = tc, fontSize = 15.sp)
                            // The duration line is hidden when durationMs is 0 or less. It uses
                            // the same minute:second format as voice notes.
                            if (m.durationMs > 0L) Text(String.format("%d:%02d", m.durationMs / 60000, m.durationMs / 1000 % 60), color = tc.copy(alpha = 0.6f), fontSize = 12.sp)
                        }
                        Spacer(Modifier.width(10.dp)); Text(Str.t("tap_to_play"), color = tc.copy(alpha = 0.6f), fontSize = 12.sp)
                    }
                    "file" -> Row(Modifier.clip(RoundedCornerShape(12.dp)).clickable { openFileMessage(vm, m) }.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("📄", fontSize = 20.sp); Spacer(Modifier.width(10.dp))
                        Column { Text(m.body ?: Str.t("x_file"), color = tc, fontSize = 15.sp, maxLines = 1); Text(Str.t("tap_to_open"), color = tc.copy(alpha = 0.6f), fontSize = 12.sp) }
                    }
                    "poll" -> {
                        // The card reads its tallies and my votes straight off the message.
                        val pll = m.poll
                        if (pll == null) Text(m.body ?: "", color = tc, fontSize = 16.sp)
                        else {
                            // tot sums option counts, so the bars are shares of all ticks. The
                            // summary line below shows totalVoters instead, and on a multi-choice
                            // poll the two can differ.
                            val tot = pll.options.sumOf { o -> o.count }
                            Column(Modifier.widthIn(min = 230.dp, max = 280.dp)) {
                                Text(pll.question, color = tc, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                Text(when { pll.closed -> Str.t("final_results"); pll.multi -> Str.t("select_one_or_more"); else -> Str.t("select_one") }, color = tc.copy(alpha = 0.65f), fontSize = 12.sp)
                                Spacer(Modifier.height(8.dp))
                                pll.options.forEachIndexed { i, o ->
                                    val picked = pll.myVotes.contains(i)
                                    // With no votes at all, tot is 0, so every bar falls back to
                                    // empty instead of dividing by zero. Counts 3 and 1 give 0.75
                                    // and 0.25.
                                    val frac = if (tot > 0) o.count.toFloat() / tot else 0f
                                    // Votes are ignored once the poll is closed.
                                    Box(Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(12.dp)).background(tc.copy(alpha = 0.1f)).clickable(enabled = !pll.closed) { vm.vote(m, i) }) {
                                        Box(Modifier.matchParentSize().fillMaxWidth(frac).background(tc.copy(alpha = 0.18f)))
                                        Row(Modifier.padding(horizontal = 10.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Text(if (picked) "◉" else "○", color = tc, fontSize = 16.sp)
                                            Spacer(Modifier.width(8.dp))
                                            Text(o.text, color = tc, fontSize = 15.sp, modifier = Modifier.weight(1f))
                                            Text("${o.count}", color = tc.copy(alpha = 0.8f), fontSize = 12.sp)
                                        }
                                    }
                                }
                                Text(Str.t("votes_summary", "n" to "${pll.totalVoters}"), color = tc.copy(alpha = 0.65f), fontSize = 12.sp)
                                // Only the poll's sender sees this control, and only while the
                                // poll is open.
                                if (!pll.closed && mine) Text(Str.t("close_poll"), color = tc, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp).clip(RoundedCornerShape(10.dp)).clickable { vm.closePoll(m) }.padding(8.dp))
                            }
                        }
                    }
                    "location" -> Row(Modifier.clip(RoundedCornerShape(12.dp)).clickable { openLocation(vm, m) }.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("📍", fontSize = 20.sp); Spacer(Modifier.width(10.dp))
                        Column { Text(Str.t("location"), color = tc, fontSize = 15.sp); Text(Str.t("tap_to_open_map"), color = tc.copy(alpha = 0.6f), fontSize = 12.sp) }
                    }
                    "voice" -> {
                        // This is re-parsed only when the body changes, because a voice message's
                        // body carries its waveform data.
                        val bars = remember(m.body) { parseWave(m.body) }
                        val playing = vm.playingId == m.id
                        // playback progress of this voice note, polled while it plays
                        var prog by remember(m.id) { mutableStateOf(0f) }
                        // The loop tests the captured key, so it ends only when the effect is
                        // cancelled by `playing` changing. prog keeps its last value after a stop
                        // rather than resetting to 0.
                        LaunchedEffect(playing) { while (playing) { prog = vm.playPos(); delay(200) } }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, tint = tc)
                            Spacer(Modifier.width(6.dp))
                            // 24-bar waveform; bars behind the playback progress are highlighted.
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                // Each bar's height is 4 + v × 0.24 dp, capped at 28, where v is
                                // the parsed wave value; a missing index counts as 20. So v = 20
                                // gives 8.8 dp and v = 100 gives 28 dp. With no parsed wave, a
                                // fixed 6 + (i × 7 mod 13) pattern is used instead (6, 13, 7, 14,
                                // …). Bar i lights up while i / 24 < prog, so prog is read as a
                                // 0..1 fraction; at 0.5, bars 0–11 are lit.
                                repeat(24) { i ->
                                    val hh = bars?.getOrElse(i) { 20 }?.let { (4f + it * 0.24f).coerceAtMost(28f) } ?: (6 + (i * 7 % 13)).toFloat()
                                    Box(Modifier.width(3.dp).height(hh.dp).clip(CircleShape).background(if (i / 24f < prog) Color(0xFFB7C4FF) else tc.copy(alpha = 0.8f)))
                                }
                            }
                            // Any playSpeed other than exactly 1 or 1.5 is labelled "2x".
                            Spacer(Modifier.width(8.dp))
                            // tap cycles the playback speed
                            Text(when (vm.playSpeed) { 1f -> "1x"; 1.5f -> "1.5x"; else -> "2x" }, color = tc, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(tc.copy(alpha = 0.15f)).clickable { vm.cycleSpeed() }.padding(horizontal = 6.dp, vertical = 2.dp))
                            Spacer(Modifier.width(6.dp))
                            // This always renders, so a zero duration reads "0:00". Minutes are
                            // not wrapped into hours: 125000 ms is "2:05" and 3,700,000 ms is
                            // "61:40".
                            Text(String.format("%d:%02d", m.durationMs / 60000, m.durationMs / 1000 % 60), color = tc, fontSize = 13.sp)
                        }
                    }
                    else -> Text(m.body ?: "", color = tc, fontSize = 16.sp)
                }
                // link preview for the first link in a text message
                if (m.type == "text" && !m.deleted) {
                    val link = remember(m.body) { firstLink(m.body) }
                    if (link != null) {
                        // Keyed on the link, so the preview is requested once per distinct link
                        // while this bubble stays composed.
                        LaunchedEffect(link) { vm.loadPreview(link) }
                        // Nothing is drawn until linkPrev holds an entry for this link.
                        val p = vm.linkPrev[link]
                        if (p != null) Column(Modifier.padding(top = 6.dp).clip(RoundedCornerShape(12.dp)).background(Color(0x40000000)).clickable { openMedia(vm, link, null) }.padding(10.dp)) {
                            p.str("title")?.let { Text(it, color = tc, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2) }
                            p.str("description")?.let { Text(it, color = tc.copy(alpha = 0.73f), fontSize = 12.sp, maxLines = 2, modifier = Modifier.padding(top = 2.dp)) }
                        }
                    }
                }
            }
            // per-message menu: quick reactions, ➕ opens the reaction picker, then message actions.
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                Row(Modifier.padding(horizontal = 8.dp, vertical = 0.dp)) {
                    getEmojis().forEach { e -> Text(e, fontSize = 24.sp, modifier = Modifier.clickable { vm.react(m, e); menu = false }.padding(4.dp)) }
                    Text("➕", fontSize = 20.sp, modifier = Modifier.clickable { vm.setReactPick(m); menu = false }.padding(6.dp))
                }
                // "Save sticker" comes first on a sticker.
                if (m.type == "sticker") DropdownMenuItem(text = { Text(Str.t("save_sticker")) }, onClick = { vm.saveStickerFromChat(m); menu = false })
                DropdownMenuItem(text = { Text(Str.t("star")) }, onClick = { vm.toggleStar(m); menu = false })
                // Reply and edit clear each other, so the composer is only ever in one of the two
                // modes.
                DropdownMenuItem(text = { Text(Str.t("reply")) }, onClick = { vm.setEditing(null); vm.setReplyTo(m); menu = false })
                if (!m.pending) DropdownMenuItem(text = { Text(Str.t("forward")) }, onClick = { vm.setForwarding(m); menu = false })
                if (m.type == "text") DropdownMenuItem(text = { Text(Str.t("copy")) }, onClick = { copyText(vm, m.body ?: ""); menu = false })
                // Edit is offered only on your own text messages.
                if (mine && m.type == "text") DropdownMenuItem(text = { Text(Str.t("edit")) }, onClick = { vm.setReplyTo(null); vm.setEditing(m); menu = false })
                if (!m.deleted) DropdownMenuItem(text = { Text(Str.t("pin")) }, onClick = { vm.pin(m); menu = false })
                // Unpin appears whenever any message is pinned, not just this one.
                if (vm.pinned != null) DropdownMenuItem(text = { Text(Str.t("unpin")) }, onClick = { vm.unpin(); menu = false })
                // The menu is closed before the report dialog opens, so the two never show
                // together.
                if (!mine) DropdownMenuItem(text = { Text(Str.t("report")) }, onClick = { menu = false; report = true })
                if (mine) DropdownMenuItem(text = { Text(Str.t("delete")) }, onClick = { vm.delete(m); menu = false })
            }
            // Report-reason picker: spam / abuse / scam / other.
            if (report) {
                // The context is read during composition because the report callback runs outside
                // it.
                val ctx = LocalContext.current
                Dialog({ report = false }) {
                    Column(Modifier.clip(RoundedCornerShape(20.dp)).background(panel).padding(18.dp)) {
                        Text(Str.t("report_reason_title"), color = fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        listOf("spam" to Str.t("report_spam"), "abuse" to Str.t("report_abuse"),
                               "scam" to Str.t("report_scam"), "other" to Str.t("report_other")).forEach { (r, lbl) ->
                            Text(lbl, color = fg, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable {
                                // The dialog closes before the request is sent. The callback's
                                // flag tells a repeat report apart from a new one.
                                report = false
                                vm.reportMessage(m.id, r) { dup -> Toast.makeText(ctx, Str.t(
                                    if (dup) "report_already" else "report_sent"), Toast.LENGTH_SHORT).show() }
                            }.padding(12.dp))
                        }
                    }
                }
            }
        }
        // Emojis are joined with no separator. The negative offset tucks the pill up against the
        // bubble.
        if (m.reactions.isNotEmpty() && !m.deleted) Text(m.reactions.joinToString("") { it.emoji }, fontSize = 13.sp, modifier = Modifier.offset(y = -4.dp).clip(CircleShape).background(Color(0xFF3A3A48)).padding(horizontal = 7.dp, vertical = 2.dp))
        // Delivery status is shown only under your own messages, and only when a status is
        // supplied.
        if (mine && status != null) {
            Row(Modifier.padding(top = 1.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(status, color = if (read) sent2 else muted, fontSize = 11.sp, fontWeight = if (read) FontWeight.Bold else FontWeight.Normal)
                // "edited" label and extra meta after the status
                val edited = if (m.editedAt != null && !m.deleted) Str.t("x_edited") else null
                // If the edited label and meta are both null, info is empty and nothing is added.
                // With both present you get "edited · meta".
                val info = listOfNotNull(edited, meta).joinToString(" · ")
                if (info.isNotEmpty()) Text(" $info", color = muted, fontSize = 11.sp)
            }
        }
    }
}
