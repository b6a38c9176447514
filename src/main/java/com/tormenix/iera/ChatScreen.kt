/*
 * Builds the open-chat screen with Jetpack Compose. ChatScreen reads the open conversation, its
 * messages and the shared flags from AppVm. It lays out the header, banner, in-chat search, pinned
 * bar, message list, reply and edit bars, composer and emoji/sticker panel, and draws dialogs and
 * overlays when either its own remembered flags or vm fields such as forwarding and reactPick are
 * set. Bubble draws a single message according to its type and keeps the state for that message's
 * long-press menu and report dialog. Plain helpers parse waveforms, pull out links and start
 * intents for media, maps, location and the clipboard, and report launch failures through
 * vm.error. The small private wrappers only read or write a MutableState value passed to them, and
 * the search helpers use them to keep the query, the hit cursor and the list scroll in step.
 */
package com.tormenix.iera

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Draws one message. A system message leaves early as a centred pill. Any other message gets a
 * column, aligned to the end for your own messages, that holds the bubble, its long-press menu and
 * report dialog, then a reactions strip and, for your own messages with a non-null status, a
 * status row. `all` is searched for the quoted message, `read` picks the status colour, `meta` is
 * appended after the edited label, onOpen receives a tapped view-once photo and onJump receives a
 * quoted message id.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Bubble(vm: AppVm, m: Msg, all: List<Msg>, currentUserId: String?, status: String?, read: Boolean, meta: String?, onOpen: (Msg) -> Unit = {}, onJump: (String) -> Unit = {}) {
    // Ownership is a plain id comparison, so a null currentUserId never matches a non-null sender
    // id and every such message is drawn as someone else's.
    val mine = m.senderId == currentUserId
    // tc is the text colour: white on your own bubbles, which sit on sent1, and fg on received
    // ones. Translucent copies of it also tint deleted bubbles, the quote bar, captions and poll
    // fills, so changing it changes all of these.
    val tc = if (mine) Color.White else fg
    // system event → centred muted pill, not a chat bubble
    if (m.type == "system") {
        // Full width with centred content, so the pill sits in the middle whoever sent the event.
        Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
            Text(m.body ?: "", color = muted, fontSize = 12.sp, modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(panelHi).padding(horizontal = 12.dp, vertical = 4.dp))
        }
        // Returning here happens before the remember calls below, so system messages never hold
        // menu or report state and never get a long-press menu.
        return
    }
    // Whether this bubble's long-press dropdown is open; it is set only by the long-press handler
    // and cleared by each menu action or by dismissal.
    var menu by remember { mutableStateOf(false) }
    // Whether the report-reason dialog is showing. The Report menu item sets it after closing the
    // menu, and choosing a reason or dismissing clears it.
    var report by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start, verticalArrangement = Arrangement.Top) {
        // Th.bubble controls the shape: pill = rounded all-round (default),
        // sharp = nearly-square, classic = round with one notched tail.
        val shape = when (Th.bubble) {
            "sharp" -> RoundedCornerShape(6.dp)
            "classic"  -> RoundedCornerShape(12.dp, 12.dp, if (mine) 2.dp else 12.dp, if (!mine) 2.dp else 12.dp)
            else -> RoundedCornerShape(18.dp)
        }
        // The order of the branches matters. A sticker that is not deleted gets no clip or
        // background at all, while a deleted sticker falls through to the deleted branch and gets
        // a faint tc-coloured bubble like any other deleted message.
        val bg = when {
            m.type == "sticker" && !m.deleted -> Modifier                              // stickers float, no bubble
            m.deleted -> Modifier.clip(shape).background(tc.copy(alpha = 0.2f))
            mine -> Modifier.clip(shape).background(sent1)
            else -> Modifier.clip(shape).background(recv)
        }
        // The Box wraps both the bubble and the DropdownMenu, so the menu opens anchored at the
        // bubble rather than at the full-width column.
        Box(contentAlignment = Alignment.TopStart) {
            // A long press opens the menu only for messages that are neither deleted nor pending.
            // A plain tap does something only on a live voice note, where it toggles playback.
            // Live images and stickers get 3dp padding so the media nearly fills the bubble, and
            // everything else gets 12dp by 8dp.
            Column(
                modifier = bg.widthIn(max = 300.dp).combinedClickable(onLongClick = { if (!m.deleted && !m.pending) menu = true }) { if (m.type == "voice" && !m.deleted) vm.togglePlay(m) }.padding(horizontal = if ((m.type == "image" || m.type == "sticker") && !m.deleted) 3.dp else 12.dp, vertical = if ((m.type == "image" || m.type == "sticker") && !m.deleted) 3.dp else 8.dp)
            ) {
                // inside a group, show the sender's name above their message (not for own/channel)
                val g = vm.openGroup
                // The sender's name appears only in a group that is not a channel, only on others'
                // live messages, and only when that sender is found in vm.groupMembers. An unknown
                // sender shows no name at all.
                if (g != null && !g.isChannel && !mine && !m.deleted) {
                    val who = vm.groupMembers.firstOrNull { it.user.id == m.senderId }?.user?.name
                    if (who != null) Text(who, color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                // reply quote — tap jumps to the quoted message
                val rt = m.replyTo
                // A quote is drawn only when the replied-to message is present in `all`. If it is
                // not, the reply shows with no quote and nothing marks the missing reference.
                if (rt != null) {
                    val r = all.find { it.id == rt }
                    // IntrinsicSize.Min gives the row the height of its text, so the 2dp bar with
                    // fillMaxHeight matches the quoted lines. preview gets null in place of the
                    // current user id.
                    if (r != null) Row(Modifier.padding(bottom = 4.dp).height(IntrinsicSize.Min).clip(RoundedCornerShape(6.dp)).clickable { onJump(rt) }) { Box(Modifier.width(2.dp).fillMaxHeight().background(tc.copy(alpha = 0.6f))); Text(preview(r, null), color = tc.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 2, modifier = Modifier.padding(start = 6.dp)) }
                }
                // The forwarded label sits above the content and is hidden once the message is
                // deleted.
                if (m.forwarded && !m.deleted) {
                    Text(Str.t("forwarded"), color = tc.copy(alpha = 0.6f), fontSize = 11.sp, fontStyle = androidx.compose.ui.text.font.FontStyle.Italic, modifier = Modifier.padding(bottom = 2.dp))
                }
                // The deleted check comes before every type branch, so a deleted message of any
                // type shows only the italic placeholder.
                if (m.deleted) {
                    Text(Str.t("message_deleted"), color = muted, fontSize = 14.sp, fontStyle = androidx.compose.ui.text.font.FontStyle.Italic)
                } else if (m.type == "image" && m.viewOnce) {
                    // view-once photo — opens once, then shows as opened
                    val opened = m.viewedAt != null || m.mediaUrl == null
                    // Only the recipient can tap, and only while the photo is unopened. The tap
                    // hands the message to onOpen, and ChatScreen uses that to show the
                    // full-screen viewer.
                    Row(Modifier.clip(RoundedCornerShape(12.dp)).clickable(enabled = !mine && !opened) { onOpen(m) }.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("🔥", fontSize = 20.sp); Spacer(Modifier.width(10.dp))
                        Text(if (opened && !mine) Str.t("view_once_photo_opened") else Str.t("view_once_photo"),
                            color = if (opened) muted else tc, fontSize = 15.sp)
                        // The sender sees whether the photo was opened or only sent. The recipient
                        // sees a tap hint while it is unopened and an empty caption after it is
                        // opened.
                        Spacer(Modifier.width(10.dp)); Text(if (mine) if (opened) Str.t("x_opened") else Str.t("x_sent") else if (opened) "" else Str.t("tap_to_view"), color = tc.copy(alpha = 0.6f), fontSize = 12.sp)
                    }
                } else when (m.type) {
                    "image" -> {
                        // A message with no media URL passes an empty string to mediaUrl.
                        // FillWidth together with the 260dp by 340dp caps keeps tall photos from
                        // stretching the list.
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
                            // Minutes and seconds come from integer division. For example, 125000
                            // ms gives 125000/60000 = 2 and 125000/1000 % 60 = 5, shown as 2:05. A
                            // zero or negative duration hides the line.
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
                        // A poll message whose poll data is missing falls back to showing its body
                        // as plain text.
                        if (pll == null) Text(m.body ?: "", color = tc, fontSize = 16.sp)
                        else {
                            // tot is the sum of all option counts, so with multiple answers
                            // allowed the bars show shares of votes cast, not of voters. The voter
                            // total is shown separately below.
                            val tot = pll.options.sumOf { o -> o.count }
                            Column(Modifier.widthIn(min = 230.dp, max = 280.dp)) {
                                Text(pll.question, color = tc, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                // The subtitle is chosen in priority order: a closed poll always
                                // says final results, whatever the multi flag is.
                                Text(when { pll.closed -> Str.t("final_results"); pll.multi -> Str.t("select_one_or_more"); else -> Str.t("select_one") }, color = tc.copy(alpha = 0.65f), fontSize = 12.sp)
                                Spacer(Modifier.height(8.dp))
                                pll.options.forEachIndexed { i, o ->
                                    val picked = pll.myVotes.contains(i)
                                    // Each option's share of the votes sets its fill width. With
                                    // counts 3 and 1, tot is 4 and the fills are 0.75 and 0.25.
                                    // When tot is 0 every fill is 0, which avoids dividing by
                                    // zero.
                                    val frac = if (tot > 0) o.count.toFloat() / tot else 0f
                                    // Each row passes the option index to vm.vote. Clicks are
                                    // switched off once the poll is closed, while the results stay
                                    // visible.
                                    Box(Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(12.dp)).background(tc.copy(alpha = 0.1f)).clickable(enabled = !pll.closed) { vm.vote(m, i) }) {
                                        // matchParentSize puts the fill behind the row without
                                        // changing its size, and wrapContentWidth(Start) anchors
                                        // the fraction-wide fill at the left edge.
                                        Box(Modifier.matchParentSize().wrapContentWidth(Alignment.Start).fillMaxWidth(frac).background(tc.copy(alpha = 0.18f)))
                                        Row(Modifier.padding(horizontal = 10.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                            // The filled marker comes from myVotes, which holds
                                            // option indexes, so it depends on the options keeping
                                            // their order.
                                            Text(if (picked) "◉" else "○", color = tc, fontSize = 16.sp)
                                            Spacer(Modifier.width(8.dp))
                                            Text(o.text, color = tc, fontSize = 15.sp, modifier = Modifier.weight(1f))
                                            Text("${o.count}", color = tc.copy(alpha = 0.8f), fontSize = 12.sp)
                                        }
                                    }
                                }
                                // The voter total uses totalVoters rather than tot, so a voter who
                                // picked several options is counted once.
                                Text(Str.t(if (pll.closed) "votes_summary" else "votes_summary_open", "n" to "${pll.totalVoters}"), color = tc.copy(alpha = 0.65f), fontSize = 12.sp)
                                // Only the poll's sender sees the close action, and only while the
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
                        // The waveform is parsed only when the body changes, not on each
                        // recomposition while the playback progress updates.
                        val bars = remember(m.body) { parseWave(m.body) }
                        // Only one voice note plays at a time: a note counts as playing when
                        // vm.playingId equals its id.
                        val playing = vm.playingId == m.id
                        // playback progress of this voice note, polled while it plays
                        var prog by remember(m.id) { mutableStateOf(0f) }
                        // Inside one run of this effect `playing` is a fixed value, so the loop
                        // ends only when the effect is cancelled because `playing` changed. It
                        // polls vm.playPos() every 200 ms, and when playback stops prog keeps its
                        // last value.
                        LaunchedEffect(playing) { while (playing) { prog = vm.playPos(); delay(200) } }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, tint = tc)
                            Spacer(Modifier.width(6.dp))
                            // 24-bar waveform; bars behind the playback progress are highlighted.
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                // Always 24 bars. A sample s gives a height of 4 + 0.24·s dp,
                                // capped at 28; s = 50 gives 16dp and s = 100 is capped at 28. A
                                // missing index uses 20, which gives 8.8dp. With no waveform, 6 +
                                // (i·7 mod 13) gives a fixed pattern: 6, 13, 7 and so on.
                                repeat(24) { i ->
                                    val hh = bars?.getOrElse(i) { 20 }?.let { (4f + it * 0.24f).coerceAtMost(28f) } ?: (6 + (i * 7 % 13)).toFloat()
                                    // Bar i is highlighted while i/24 is below prog, so at prog
                                    // 0.5 bars 0 to 11 light up.
                                    Box(Modifier.width(3.dp).height(hh.dp).clip(CircleShape).background(if (i / 24f < prog) Color(0xFFB7C4FF) else tc.copy(alpha = 0.8f)))
                                }
                            }
                            Spacer(Modifier.width(8.dp))
                            // tap cycles the playback speed
                            Text(when (vm.playSpeed) { 1f -> "1x"; 1.5f -> "1.5x"; else -> "2x" }, color = tc, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(tc.copy(alpha = 0.15f)).clickable { vm.cycleSpeed() }.padding(horizontal = 6.dp, vertical = 2.dp))
                            Spacer(Modifier.width(6.dp))
                            // The total duration is always shown, even when it is zero, as 0:00,
                            // using the same minutes:seconds arithmetic as the video row.
                            Text(String.format("%d:%02d", m.durationMs / 60000, m.durationMs / 1000 % 60), color = tc, fontSize = 13.sp)
                        }
                    }
                    else -> Text(m.body ?: "", color = tc, fontSize = 16.sp)
                }
                // link preview for the first link in a text message
                if (m.type == "text" && !m.deleted) {
                    // The link is worked out again only when the body changes. The effect asks
                    // vm.loadPreview once for each distinct link, and the card appears once
                    // vm.linkPrev holds an entry for that link.
                    val link = remember(m.body) { firstLink(m.body) }
                    if (link != null) {
                        LaunchedEffect(link) { vm.loadPreview(link) }
                        val p = vm.linkPrev[link]
                        // Tapping the preview card opens the link itself, with no MIME type. Title
                        // and description are each optional and each capped at two lines.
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
                    // Each quick emoji reacts at once and closes the menu. getEmojis supplies the
                    // list.
                    getEmojis().forEach { e -> Text(e, fontSize = 24.sp, modifier = Modifier.clickable { vm.react(m, e); menu = false }.padding(4.dp)) }
                    // ➕ puts the message into vm.reactPick, and ChatScreen turns that into a full
                    // emoji-picker overlay. The menu closes first so the two never show together.
                    Text("➕", fontSize = 20.sp, modifier = Modifier.clickable { vm.reactPick = m; menu = false }.padding(6.dp))
                }
                // "Save sticker" comes first on a sticker.
                if (m.type == "sticker") DropdownMenuItem(text = { Text(Str.t("save_sticker")) }, onClick = { vm.saveStickerFromChat(m); menu = false })
                // The label switches between star and unstar depending on whether the id is in
                // vm.starredIds, and vm.toggleStar does the change.
                DropdownMenuItem(text = { Text(Str.t(if (m.id in vm.starredIds) "unstar" else "x_star")) }, onClick = { vm.toggleStar(m); menu = false })
                // Reply clears editing and Edit clears replyTo, so at most one of the two composer
                // bars is active.
                DropdownMenuItem(text = { Text(Str.t("reply")) }, onClick = { vm.editing = null; vm.replyTo = m; menu = false })
                if (!m.pending) DropdownMenuItem(text = { Text(Str.t("forward")) }, onClick = { vm.forwarding = m; menu = false })
                if (m.type == "text") DropdownMenuItem(text = { Text(Str.t("copy")) }, onClick = { copyText(vm, m.body ?: ""); menu = false })
                // Only your own text messages can be edited. ChatScreen's effect on vm.editing
                // then loads the body into the input.
                if (mine && m.type == "text") DropdownMenuItem(text = { Text(Str.t("edit")) }, onClick = { vm.replyTo = null; vm.editing = m; menu = false })
                if (!m.deleted) DropdownMenuItem(text = { Text(Str.t("pin_message")) }, onClick = { vm.pin(m); menu = false })
                // Unpin appears on every message's menu whenever any message is pinned, not only
                // on the pinned one.
                if (vm.pinned != null) DropdownMenuItem(text = { Text(Str.t("unpin_message")) }, onClick = { vm.unpin(); menu = false })
                // Report is offered only on others' messages. The menu is closed before the dialog
                // flag is set.
                if (!mine) DropdownMenuItem(text = { Text(Str.t("report_message")) }, onClick = { menu = false; report = true })
                // Delete is offered only on your own messages and goes straight to vm.delete with
                // no confirmation step.
                if (mine) DropdownMenuItem(text = { Text(Str.t("delete")) }, onClick = { vm.delete(m); menu = false })
            }
            // Report-reason picker: spam / abuse / scam / other.
            if (report) {
                // The context is captured while composing because the report callback runs later
                // and cannot read LocalContext there.
                val ctx = LocalContext.current
                Dialog({ report = false }) {
                    Column(Modifier.clip(RoundedCornerShape(20.dp)).background(panel).padding(18.dp)) {
                        Text(Str.t("report_reason_title"), color = fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        // Each pair joins the reason code sent to vm.reportMessage with its label.
                        // The codes are fixed, so adding a reason means adding a pair here.
                        listOf("spam" to Str.t("report_spam"), "abuse" to Str.t("report_abuse"),
                               "scam" to Str.t("report_scam"), "other" to Str.t("report_other")).forEach { (r, lbl) ->
                            Text(lbl, color = fg, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable {
                                report = false
                                // The dialog closes before the request completes. The callback's
                                // flag picks which toast appears: true means this message was
                                // already reported.
                                vm.reportMessage(m.id, r) { dup -> Toast.makeText(ctx, Str.t(
                                    if (dup) "report_already" else "report_sent"), Toast.LENGTH_SHORT).show() }
                            }.padding(12.dp))
                        }
                    }
                }
            }
        }
        // Reactions are joined with no separator, so repeated emojis show repeatedly. The strip is
        // lifted 4dp so it overlaps the bottom edge of the bubble, and it is hidden on deleted
        // messages.
        if (m.reactions.isNotEmpty() && !m.deleted) Text(m.reactions.joinToString("") { it.emoji }, fontSize = 13.sp, modifier = Modifier.offset(y = -4.dp).clip(CircleShape).background(Color(0xFF3A3A48)).padding(horizontal = 7.dp, vertical = 2.dp))
        // The status row appears only on your own messages, and only when the caller passes a
        // status.
        if (mine && status != null) {
            Row(Modifier.padding(top = 1.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // A read status is drawn bold in sent2; any other status is muted and normal
                // weight.
                Text(status, color = if (read) sent2 else muted, fontSize = 11.sp, fontWeight = if (read) FontWeight.Bold else FontWeight.Normal)
                // "edited" label and extra meta after the status
                val edited = if (m.editedAt != null && !m.deleted) Str.t("x_edited") else null
                // Non-null parts are joined with a middle dot, so an edited label plus meta "x"
                // gives "edited · x". With both null the string is empty and nothing is drawn.
                val info = listOfNotNull(edited, meta).joinToString(" · ")
                if (info.isNotEmpty()) Text(" $info", color = muted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Matches http or https followed by a run of non-whitespace, so trailing punctuation is captured
 * too; firstLink removes it.
 */
val linkRe = Regex("https?://\\S+")

// Parses a comma-separated waveform; fewer than 8 samples counts as no waveform.
fun parseWave(body: String?): List<Int>? {
  // A null body gives null. Entries that are not integers are dropped silently, so "3,x,5" gives
  // [3, 5].
  val list = body?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: return null
  // Fewer than 8 numeric samples counts as no waveform, and Bubble then draws its fixed pattern
  // instead.
  return if (list.size >= 8) list else null
}

/**
 * Only the first match in the body is used, so later links never get a preview.
 */
fun firstLink(body: String?): String? {
  val m = body?.let { linkRe.find(it) } ?: return null
  return m.value.trimEnd('.', ',', '!', '?', ')', ']', ';', ':')
}

/**
 * Opens a URL in another app through ACTION_VIEW, setting the MIME type only when one is given.
 */
fun openMedia(vm: AppVm, url: String, mime: String?) {
  runCatching {
    val i = Intent(Intent.ACTION_VIEW)
    if (mime != null) i.setDataAndType(android.net.Uri.parse(url), mime) else i.data = android.net.Uri.parse(url)
    // NEW_TASK is required because the activity is started from the Application context, not from
    // an Activity.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    vm.getApplication<Application>().startActivity(i)
  }.onFailure { vm.error = Str.t("no_app_on_this_phone_can_open_that") }
}

/** Opens a file message's media in another app. */
fun openFileMessage(vm: AppVm, m: Msg) = openMedia(vm, mediaUrl(m.mediaUrl ?: ""), null)

/** Opens a location message ("lat,lon") in a maps app. */
fun openLocation(vm: AppVm, m: Msg) = openMap(vm, m.body ?: "")

// Opens "lat,lon" in a maps app via a geo: intent; if none handles it, opens OpenStreetMap
// in the browser instead.
fun openMap(vm: AppVm, ll: String) {
  // The input must split into exactly two parts, or the call returns without doing anything.
  // "1.5,2.5" passes, while "1,2,3" and an empty body are ignored. The parts are not checked to be
  // numbers.
  val parts = ll.split(",")
  if (parts.size != 2) return
  val lat = parts[0].trim(); val lon = parts[1].trim()
  val app = vm.getApplication<Application>()
  runCatching {
    // The geo URI gives the coordinates both as the map centre and as the q query, so map apps
    // drop a pin there.
    val i = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:$lat,$lon?q=$lat,$lon"))
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    app.startActivity(i)
  }.onFailure {
    // The browser fallback runs only when the geo intent fails, and any failure here is swallowed
    // with no error shown.
    runCatching {
      val web = Intent(Intent.ACTION_VIEW,
          android.net.Uri.parse("https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=16/$lat/$lon"))
      web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      app.startActivity(web)
    }
  }
}

// Sends the first last-known fix found among the enabled location providers.
@Suppress("MissingPermission")
fun sendMyLocation(vm: AppVm) {
  // Uses only the cached last-known fix from each enabled provider, in the order getProviders
  // returns them; no fresh location request is made, so the fix may be old.
  val app = vm.getApplication<Application>()
  try {
    val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // runCatching around each provider swallows errors for that provider, including
    // SecurityException, so the catch below only sees errors from the service or provider lookup.
    val fix = lm.getProviders(true)
      .firstNotNullOfOrNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
    if (fix != null) vm.sendLocation(fix.latitude, fix.longitude)
    else { vm.error = Str.t("could_not_get_your_location_turn_on_location") }
  } catch (e: SecurityException) {
    // A permission failure is reported through vm.error rather than thrown, the same way as a
    // missing fix.
    vm.error = Str.t("location_permission_needed_to_share_your_loc")
  }
}

fun copyText(vm: AppVm, t: String) {
  // Copies the text as a plain-text clip with a fixed label, replacing the current primary clip.
  val cm = vm.getApplication<Application>().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
  cm.setPrimaryClip(ClipData.newPlainText("EraHub", t))
}

/**
 * inputText and setInputText only read and write the composer text state; changeInput, sendInput
 * and appendToInput go through them.
 */
fun inputText(state: MutableState<String>): String = state.value
fun setInputText(state: MutableState<String>, value: String) { state.value = value }
/**
 * Each of these private helpers only reads or writes the value of the MutableState passed to it;
 * none of them holds state of its own.
 */
private fun chatScreenLambda6(state: MutableState<Boolean>): Boolean = state.value
private fun chatScreenLambda7(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatScreenLambda10(state: MutableState<Int>, value: Int) { state.value = value }
private fun chatScreenLambda9(state: MutableState<Int>): Int = state.value

private fun pendingPhotoUri(state: MutableState<Uri?>): Uri? = state.value

private fun chatScreenLambda18(state: MutableState<Msg?>): Msg? = state.value
private fun chatScreenLambda23(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda24(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatScreenLambda26(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda27(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatScreenLambda29(state: MutableState<Boolean>): Boolean = state.value
fun chatScreenLambda30(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatScreenLambda32(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda33(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun chatScreenLambda47(state: MutableState<String?>): String? = state.value

private fun chatScreenLambda51(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda52(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun chatScreenLambda64(state: MutableState<Boolean>): Boolean = state.value

private fun chatScreenLambda65(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * These wrappers back the in-chat search: whether the bar is open, the current hit index and the
 * query text.
 */
private fun isSearchOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSearchOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun hitCursor(state: MutableState<Int>): Int = state.value

private fun setHitCursor(state: MutableState<Int>, value: Int) { state.value = value }

private fun searchQuery(state: MutableState<String>): String = state.value
private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }
// Toggles the in-chat search; closing it clears the query and its hits.
private fun toggleChatSearch(vm: AppVm, localSearchOpen: MutableState<Boolean>): Unit = run { setSearchOpen(localSearchOpen,!isSearchOpen(localSearchOpen)); if (!isSearchOpen(localSearchOpen)) { vm.chatSearch =null;vm.chatSearchHits=emptyList() } }
// Moves the search cursor to the previous hit and scrolls the conversation to it.
private fun goToPreviousHit(conv: List<Msg>, cursor: MutableState<Int>, hits: List<Msg>, scope: CoroutineScope, listState: LazyListState): Unit = run { if (hits.isEmpty()) return@run; if (hitCursor(cursor) > 0) setHitCursor(cursor,hitCursor(cursor)-1); val hitIdx=conv.indexOfFirst{it.id==hits[hitCursor(cursor)].id}; if (hitIdx>=0) scope.launch{listState.animateScrollToItem(hitIdx)} }
// Moves the search cursor to the next hit and scrolls the conversation to it.
private fun goToNextHit(hits: List<Msg>, conv: List<Msg>, cursor: MutableState<Int>, scope: CoroutineScope, listState: LazyListState): Unit = run { if (hits.isEmpty()) return@run; if (hitCursor(cursor) < hits.size-1) setHitCursor(cursor,hitCursor(cursor)+1); val hitIdx=conv.indexOfFirst{it.id==hits[hitCursor(cursor)].id}; if (hitIdx>=0) scope.launch{listState.animateScrollToItem(hitIdx)} }
/**
 * Resets the cursor to 0 along with the new query so an old index cannot point past a shorter hit
 * list. vm.runChatSearch then fills vm.chatSearchHits, and ChatScreen scrolls to the first hit.
 */
private fun changeSearchQuery(vm: AppVm, query: MutableState<String>, cursor: MutableState<Int>, it: String): Unit = run { setSearchQuery(query,it); setHitCursor(cursor,0); vm.runChatSearch(it) }

/**
 * Adds message items to the given LazyListScope between 8dp spacers, plus one more spacer when
 * hasOlder is true. Items are keyed by message id, and Compose requires those keys to be unique.
 */
internal fun chatList(msgs: List<Msg>, hasOlder: Boolean, vm: AppVm, me: String, lastMine: Msg?, peerRead: Long, scope: LazyListScope): Unit = with(scope) {
                    item { Spacer(Modifier.height(8.dp)) }
                    // Each item's index comes from msgs.indexOf, a linear search, so two equal
                    // messages both resolve to the first one's index.
                    items(msgs, key = { it.id }) { m ->
                        ChatScreenItemsContent(msgs, msgs, vm, me, lastMine, peerRead)(this, msgs.indexOf(m))
                    }
                    if (hasOlder) {
                        item { Spacer(Modifier.height(8.dp)) }
                    }
                    item { Spacer(Modifier.height(8.dp)) }
                }

/**
 * Typing is signalled only for non-empty text, so clearing the field sends no typing signal.
 */
private fun changeInput(vm: AppVm, localInput: MutableState<String>, it: String) {setInputText(localInput, it);if(it.isNotEmpty())vm.onTyping()}
/**
 * Sends the current text and then clears it. No blank check happens here; the send button only
 * appears when the text is not blank.
 */
private fun sendInput(vm: AppVm, localInput: MutableState<String>) {vm.sendText(inputText(localInput));setInputText(localInput,"")}
private fun chatScreenLambda149Lambda146Lambda145Lambda142Lambda141Lambda140Lambda139(i: Int, pendingLen: MutableState<Int>) {chatScreenLambda10(pendingLen,i)}
/**
 * Emoji are appended at the end of the text, not at the cursor position, and every append signals
 * typing.
 */
private fun appendToInput(vm: AppVm, localInput: MutableState<String>, it: String) {setInputText(localInput, inputText(localInput) + it); vm.onTyping()}

// The open chat: header, in-chat search, pinned bar, messages, reply/edit bars, composer and its
// sheets (attachments, poll, schedule, emoji and stickers), plus the message dialogs.
@Composable
fun ChatScreen(vm: AppVm) {
    // With no open conversation the screen draws nothing at all.
    val cid = vm.openConvId ?: return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Without a signed-in user, me is an empty string, so no message counts as yours. lastMine
    // skips system events.
    val me = vm.me?.id ?: ""
    val peer = vm.openPeer
    val group = vm.openGroup
    val msgs = vm.chats[cid].orEmpty()
    val lastMine = msgs.lastOrNull { it.senderId == me && it.type != "system" }
    val hits = vm.chatSearchHits
    // These states are keyed on cid, so opening another chat resets the input, search, sheets and
    // dialogs. held is not keyed because it belongs to the mic gesture only.
    val input = remember(cid) { mutableStateOf("") }
    val searchOpen = remember(cid) { mutableStateOf(false) }
    val query = remember(cid) { mutableStateOf("") }
    val cursor = remember(cid) { mutableStateOf(0) }
    // Typed as Any?, but only a Msg opens the view-once viewer further down.
    val voViewer = remember(cid) { mutableStateOf<Any?>(null) }
    val pendingPhoto = remember(cid) { mutableStateOf<Uri?>(null) }
    val schedOpen = remember(cid) { mutableStateOf(false) }
    var panelOpen by remember(cid) { mutableStateOf(false) }
    var panelTab by remember(cid) { mutableStateOf(0) }
    var attachOpen by remember(cid) { mutableStateOf(false) }
    var pollOpen by remember(cid) { mutableStateOf(false) }
    var schedListOpen by remember(cid) { mutableStateOf(false) }
    var menuOpen by remember(cid) { mutableStateOf(false) }
    var wallOpen by remember(cid) { mutableStateOf(false) }
    // Set while a hold on the mic records, so the tap that ends the hold is not read as a latch tap.
    val held = remember { mutableStateOf(false) }

    // A denied permission only shows an error. A granted one does not start recording, so the user
    // has to press the mic again.
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (!ok) vm.error = Str.t("microphone_permission_needed_for_voice_messa")
    }
    // A granted location permission sends the location at once; a denied one shows the same error
    // that sendMyLocation uses.
    val locPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) sendMyLocation(vm) else { vm.error = Str.t("location_permission_needed_to_share_your_loc") }
    }
    // A picked photo waits in pendingPhoto for the send or view-once choice, while videos and
    // files are sent as soon as they are picked. A cancelled picker returns null, which is
    // ignored.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { pendingPhoto.value = it }
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(vm::sendVideo) }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(vm::sendFile) }

    // Scrolls to the newest message when the chat opens and whenever the message count changes,
    // except while search is open, so a search jump is not overridden by incoming messages.
    LaunchedEffect(cid, msgs.size) { if (msgs.isNotEmpty() && !searchOpen.value) listState.scrollToItem(msgs.size - 1) }
    // Starting an edit loads that message's body into the input. Clearing editing does not clear
    // the input here; the cancel action on the edit bar does that.
    LaunchedEffect(vm.editing) { vm.editing?.let { setInputText(input, it.body ?: "") } }
    // Each new hit list scrolls to its first hit, which matches the cursor reset to 0 in
    // changeSearchQuery. Hits not found in msgs do nothing.
    LaunchedEffect(hits) {
        val i = hits.firstOrNull()?.let { h -> msgs.indexOfFirst { it.id == h.id } } ?: -1
        if (i >= 0) listState.animateScrollToItem(i)
    }
    // The list has one item per message and nothing else, so a message's index in msgs is also its
    // list index. An id not loaded in msgs does nothing.
    fun jumpTo(id: String) {
        val i = msgs.indexOfFirst { it.id == id }
        if (i >= 0) scope.launch { listState.animateScrollToItem(i) }
    }

    Box(Modifier.fillMaxSize().background(ink)) {
        // The wallpaper is drawn first so the column of chat content sits over it.
        ChatWallpaper(vm, cid)
        // imePadding keeps the composer above the on-screen keyboard.
        Column(Modifier.fillMaxSize().imePadding()) {
            // ── header ──
            Row(Modifier.fillMaxWidth().background(panelLo).padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { vm.closeChat() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, Str.t("x_back"), tint = fg) }
                // Only a group header is clickable, and tapping it opens group info.
                Row(Modifier.weight(1f).clickable(enabled = group != null) { vm.showGroupInfo = true }, verticalAlignment = Alignment.CenterVertically) {
                    // A group is wrapped in a User built from its id, name and avatar so the same
                    // Avatar and name code serves both kinds of chat.
                    val who = group?.let { User(it.id, it.name, it.avatar) } ?: peer
                    if (who != null) Avatar(who, 38)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(who?.name ?: "", color = fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            if (group?.verified == true) Icon(Icons.Filled.Verified, Str.t("verified"), Modifier.padding(start = 4.dp).size(16.dp), tint = accent)
                        }
                        ChatSubtitle(vm, cid, peer, group)
                    }
                }
                // toggleChatSearch flips the bar and clears vm's search results on close. The
                // extra step here also clears the local query and cursor, so reopening starts
                // empty.
                IconButton(onClick = {
                    toggleChatSearch(vm, searchOpen)
                    if (!isSearchOpen(searchOpen)) { setSearchQuery(query, ""); setHitCursor(cursor, 0) }
                }) { Icon(Icons.Filled.Search, Str.t("search_in_this_chat"), tint = fg) }
                IconButton(onClick = { wallOpen = true }) { Icon(Icons.Filled.Wallpaper, Str.t("chat_wallpaper"), tint = fg) }
                Box {
                    IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, Str.t("options"), tint = fg) }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // now is read while the menu composes, and each mute option sets now plus
                        // its duration; for example, 8 × 3,600,000 ms gives 28,800,000 ms.
                        val now = System.currentTimeMillis()
                        val mutedUntil = vm.convs.firstOrNull { it.id == cid }?.mutedUntil
                        DropdownMenuItem(text = { Text(Str.t("scheduled_messages")) }, onClick = { menuOpen = false; schedListOpen = true })
                        listOf("mute_1_hour" to 3_600_000L, "mute_8_hours" to 8 * 3_600_000L, "mute_1_week" to 7 * 24 * 3_600_000L).forEach { (k, d) ->
                            DropdownMenuItem(text = { Text(Str.t(k)) }, onClick = { menuOpen = false; vm.convPref(cid, mutedUntil = now + d) })
                        }
                        // Unmute is offered only while the stored mute time is still in the
                        // future; a mute that has expired shows no unmute option.
                        if (mutedUntil != null && mutedUntil > now) DropdownMenuItem(text = { Text(Str.t("unmute")) }, onClick = { menuOpen = false; vm.convPref(cid, mutedUntil = null) })
                        DropdownMenuItem(text = { Text(Str.t(if (cid in vm.lockedChats) "unlock_chat" else "lock_chat")) }, onClick = {
                            menuOpen = false
                            // Locking needs a PIN: without one, the PIN setup runs first and locks on success.
                            if (!vm.hasPin()) { vm.pinAsk = PinAsk(true) { vm.toggleLockChat(cid) } } else vm.toggleLockChat(cid)
                        })
                        // Block appears only in a one-to-one chat with a known peer.
                        if (group == null && peer != null) DropdownMenuItem(text = { Text(Str.t("block_user")) }, onClick = { menuOpen = false; vm.blockUser(peer.id, peer.name) })
                        if (group != null) DropdownMenuItem(text = { Text(Str.t("group_info")) }, onClick = { menuOpen = false; vm.showGroupInfo = true })
                    }
                }
            }
            // ── error / notice banner ──
            val banner = vm.error ?: vm.notice
            // vm.error takes priority over vm.notice and colours the banner red. Closing the
            // banner clears both.
            if (banner != null) Row(Modifier.fillMaxWidth().background(if (vm.error != null) Color(0xFF9B2C2C) else Color(0xFF276749)).padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(banner, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = { vm.error = null; vm.notice = null }) { Icon(Icons.Filled.Close, Str.t("close"), tint = Color.White) }
            }
            // ── in-chat search ──
            if (isSearchOpen(searchOpen)) Row(Modifier.fillMaxWidth().background(panelLo), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    IosSearchField(searchQuery(query), { changeSearchQuery(vm, query, cursor, it) },
                        Str.t("search_in_this_chat")) { vm.runChatSearch(searchQuery(query)) }
                }
                // Shows the 1-based hit position and the total; cursor 0 with 5 hits passes i = 1
                // and n = 5.
                if (hits.isNotEmpty()) Text(Str.t("votes_progress", "i" to "${hitCursor(cursor) + 1}", "n" to "${hits.size}"), color = muted, fontSize = 12.sp)
                // Previous and next stop at the ends instead of wrapping, and each scrolls only
                // when the hit is found among the loaded messages.
                IconButton(onClick = { goToPreviousHit(msgs, cursor, hits, scope, listState) }) { Icon(Icons.Filled.KeyboardArrowUp, Str.t("x_previous"), tint = fg) }
                IconButton(onClick = { goToNextHit(hits, msgs, cursor, scope, listState) }) { Icon(Icons.Filled.KeyboardArrowDown, Str.t("x_next"), tint = fg) }
            }
            // ── pinned message ──
            vm.pinned?.let { p ->
                Row(Modifier.fillMaxWidth().background(panelLo).clickable { jumpTo(p.id) }.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.PushPin, null, Modifier.size(16.dp), tint = accent)
                    Column(Modifier.weight(1f).padding(start = 8.dp)) {
                        Text(Str.t("pinned_message"), color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(preview(p, me), color = fg, fontSize = 13.sp, maxLines = 1)
                    }
                    IconButton(onClick = { vm.unpin() }) { Icon(Icons.Filled.Close, Str.t("unpin_message"), tint = muted) }
                }
            }
            // ── messages ──
            val peerRead = vm.peerRead[cid] ?: 0L
            val peerDeliv = vm.peerDeliv[cid] ?: 0L
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Items are keyed by message id, so Compose keeps each row's remembered state,
                // such as a bubble's menu, when messages are added or removed.
                items(msgs.size, ChatScreenItemsKey({ it.id }, msgs), ChatScreenItemsContentType(ChatScreenItemsNoContentType, msgs)) { i ->
                    MessageItemContent(msgs, msgs, peerRead, peerDeliv, lastMine, vm, me, scope, listState, voViewer)(this, i)
                }
            }
            // ── reply / edit bars ──
            vm.replyTo?.let { r ->
                val name = if (r.senderId == me) vm.me?.name else vm.groupMembers.firstOrNull { it.user.id == r.senderId }?.user?.name ?: peer?.name
                ComposerBar(Str.t("replying_to") + (name ?: ""), preview(r, me)) { vm.replyTo = null }
            }
            // Cancelling an edit also clears the input text that the edit had filled in.
            vm.editing?.let { e -> ComposerBar(Str.t("editing_message"), preview(e, null)) { vm.editing = null; setInputText(input, "") } }
            // The hint depends on recToggle: a latched recording ends with another tap, while a
            // held one ends on release.
            if (vm.recording) Text(Str.t(if (vm.recToggle) "recording_tap_the_mic_to_send" else "recording_release_to_send"),
                color = Color(0xFFFF6B6B), fontSize = 13.sp, modifier = Modifier.fillMaxWidth().background(panelLo).padding(horizontal = 14.dp, vertical = 6.dp))
            // ── composer ──
            if (group?.readOnly == true) {
                Text(Str.t(if (group.isChannel) "only_the_channel_owner_can_post" else "only_admins_can_send_messages"), color = muted, fontSize = 13.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().background(panelLo).padding(16.dp))
            } else Row(Modifier.fillMaxWidth().background(panelLo).padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { panelOpen = !panelOpen }) { Icon(Icons.Filled.EmojiEmotions, Str.t("emoji"), tint = if (panelOpen) accent else muted) }
                Box {
                    IconButton(onClick = { attachOpen = true }) { Icon(Icons.Filled.AttachFile, Str.t("x_attach"), tint = muted) }
                    DropdownMenu(expanded = attachOpen, onDismissRequest = { attachOpen = false }) {
                        DropdownMenuItem(text = { Text(Str.t("x_photo")) }, onClick = { attachOpen = false; pickPhoto.launch("image/*") })
                        DropdownMenuItem(text = { Text(Str.t("video")) }, onClick = { attachOpen = false; pickVideo.launch("video/*") })
                        DropdownMenuItem(text = { Text(Str.t("file")) }, onClick = { attachOpen = false; pickFile.launch("*/*") })
                        DropdownMenuItem(text = { Text(Str.t("location")) }, onClick = {
                            attachOpen = false
                            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) sendMyLocation(vm)
                            else locPerm.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        })
                        DropdownMenuItem(text = { Text(Str.t("poll")) }, onClick = { attachOpen = false; pollOpen = true })
                        DropdownMenuItem(text = { Text(Str.t("schedule_send")) }, onClick = { attachOpen = false; schedOpen.value = true })
                    }
                }
                Box(Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(panelHi).padding(horizontal = 12.dp, vertical = 9.dp)) {
                    PlainTextField(inputText(input), { changeInput(vm, input, it) },
                        Str.t("iera_message"), modifier = Modifier.fillMaxWidth())
                }
                // The send button replaces the mic as soon as the text is not blank, so sendInput
                // never runs on blank text from this button.
                if (inputText(input).isNotBlank()) {
                    IconButton(onClick = { sendInput(vm, input) }) { Icon(Icons.AutoMirrored.Filled.Send, Str.t("x_send"), tint = accent) }
                } else Box(
                    Modifier.size(48.dp).semantics { contentDescription = Str.t("hold_to_record"); role = Role.Button }.pointerInput(vm) {
                        // onPress waits up to 250 ms for release. If the finger is still down it
                        // sets held and records through recordWhileHeld. onTap still fires on that
                        // release, so held makes it do nothing. A quick tap instead stops a
                        // latched recording, requests the mic permission, or starts a recording
                        // and latches recToggle when startRecord returns true.
                        detectTapGestures(
                            onPress = { off ->
                                held.value = false
                                // A press held past a short moment records until release; a quick tap is left to onTap.
                                if (!vm.recording && withTimeoutOrNull(250) { tryAwaitRelease() } == null) { held.value = true; recordWhileHeld(vm, micPerm, off) }
                            },
                            onTap = {
                                if (held.value) { held.value = false }
                                else if (vm.recToggle) vm.stopRecord(true)
                                else if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) micPerm.launch(Manifest.permission.RECORD_AUDIO)
                                else if (vm.startRecord()) { vm.recToggle = true }
                            },
                        )
                    },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Mic, null, tint = if (vm.recording) Color(0xFFFF6B6B) else accent) }
            }
            // ── emoji / sticker panel ──
            if (panelOpen) Column(Modifier.fillMaxWidth().height(320.dp).background(panelLo)) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("emoji", "stickers").forEachIndexed { i, k ->
                        Text(Str.t(k), color = fg, fontSize = 13.sp, modifier = Modifier.clip(RoundedCornerShape(10.dp))
                            .background(if (panelTab == i) sent2 else panel).clickable { panelTab = i }.padding(horizontal = 12.dp, vertical = 6.dp))
                    }
                }
                // Picked emoji are appended to the composer text through appendToInput.
                if (panelTab == 0) EmojiPicker(vm.prefs, { appendToInput(vm, input, it) }, Modifier.fillMaxWidth().weight(1f))
                else StickerTray(vm, Modifier.fillMaxWidth().weight(1f))
            }
        }
        // Forms with text fields are drawn over the chat in this window, not in a dialog window.
        if (pollOpen) PollDialog(vm) { pollOpen = false }
        // While vm.reactPick holds a message, an emoji picker overlay covers the chat. Picking
        // reacts to that message and clears reactPick, and dismissing only clears it.
        vm.reactPick?.let { m ->
            ChatOverlay({ vm.reactPick = null }) {
                EmojiPicker(vm.prefs, { e -> vm.react(m, e); vm.reactPick = null }, Modifier.fillMaxWidth().height(400.dp))
            }
        }
    }

    // ── dialogs ──
    if (wallOpen) ChatDialog({ wallOpen = false }) {
        Text(Str.t("wallpaper_for_this_chat"), color = fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        // cur is this chat's own choice, and only that choice gets the accent border; a chat using
        // the app-wide setting shows no highlighted swatch.
        val cur = Th.perChat[cid]
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (listOf("auto", "sunrise", "daylight", "midnight", "royal") + listOfNotNull(vm.bgFile?.let { "custom" })).forEach { k ->
                Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(chatWallBrush(k))
                    .border(2.dp, if (cur == k) accent else panelHi, RoundedCornerShape(12.dp))
                    .clickable { vm.setChatBg(cid, k); wallOpen = false }, contentAlignment = Alignment.Center) {
                    // Only the keys in wallLabels get a text label; the other swatches show only
                    // their gradient.
                    wallLabels[k]?.let { Text(Str.t(it), color = Color.White, fontSize = 9.sp, maxLines = 1) }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Setting the key to null removes the per-chat choice, so ChatWallpaper falls back to
        // vm.bg.
        TextButton(onClick = { vm.setChatBg(cid, null); wallOpen = false }) { Text(Str.t("use_default"), color = accent) }
    }
    if (schedListOpen) ChatDialog({ schedListOpen = false }) {
        // Keyed on Unit inside the dialog, so the scheduled list reloads each time the dialog
        // opens.
        LaunchedEffect(Unit) { vm.loadScheduled() }
        Text(Str.t("scheduled_messages"), color = fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        if (vm.scheduled.isEmpty()) Text(Str.t("no_scheduled_messages"), color = muted, fontSize = 14.sp)
        vm.scheduled.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(s.body, color = fg, fontSize = 14.sp, maxLines = 2)
                    Text(timeStr(s.sendAt), color = muted, fontSize = 12.sp)
                }
                IconButton(onClick = { vm.cancelScheduled(s.id) }) { Icon(Icons.Filled.Close, Str.t("cancel"), tint = muted) }
            }
        }
    }
    // The schedule sheet receives the shared input state and the current time read while
    // composing.
    if (schedOpen.value) Dialog({ schedOpen.value = false }) { ScheduleSheetContent(input, vm, System.currentTimeMillis(), schedOpen)() }
    // Both send buttons pass the URI with a view-once flag and then clear pendingPhoto, which
    // closes this dialog.
    pendingPhotoUri(pendingPhoto)?.let { uri ->
        ChatDialog({ pendingPhoto.value = null }) {
            AsyncImage(uri, null, Modifier.fillMaxWidth().heightIn(max = 320.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Fit)
            Spacer(Modifier.height(12.dp))
            PrimaryPillButton(Str.t("send_photo"), accent) { vm.sendImage(uri, false); pendingPhoto.value = null }
            Spacer(Modifier.height(8.dp))
            PrimaryPillButton(Str.t("send_as_view_once"), orange) { vm.sendImage(uri, true); pendingPhoto.value = null }
            TextButton(onClick = { pendingPhoto.value = null }) { Text(Str.t("cancel"), color = muted) }
        }
    }
    // Lists every conversation; tapping one forwards the held message there through
    // vm.forwardMessage.
    vm.forwarding?.let { m ->
        ChatDialog({ vm.forwarding = null }) {
            Text(Str.t("forward_to"), color = fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                items(vm.convs.toList(), key = { it.id }) { c ->
                    val u = c.group?.let { User(it.id, it.name, it.avatar) } ?: c.peer
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { vm.forwardMessage(m, c.id) }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(u, 36); Spacer(Modifier.width(10.dp)); Text(u.name, color = fg, fontSize = 15.sp, maxLines = 1)
                    }
                }
            }
        }
    }
    (voViewer.value as? Msg)?.let { m ->
        val close: () -> Unit = { vm.markViewed(m); voViewer.value = null }
        // usePlatformDefaultWidth = false lets the viewer fill the screen. close marks the photo
        // viewed and clears the viewer, and both Back and the X button run it.
        Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                AsyncImage(mediaUrl(m.mediaUrl ?: ""), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                Text(Str.t("this_photo_disappears_after_you_close_it"), color = Color.White, fontSize = 13.sp,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp))
                IconButton(onClick = close, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) { Icon(Icons.Filled.Close, Str.t("close"), tint = Color.White) }
            }
        }
    }
}

// Header subtitle, first match wins: typing, connecting, presence (1:1), member or follower count.
@Composable
private fun ChatSubtitle(vm: AppVm, cid: String, peer: User?, group: Group?) {
    // until holds the typing deadline in milliseconds; 0 means no one is typing.
    val until = vm.typingUntil[cid] ?: 0L
    // The typing state is rebuilt whenever until changes. With until three seconds ahead, typing
    // starts true.
    var typing by remember(until) { mutableStateOf(until > System.currentTimeMillis()) }
    // The effect sleeps until the deadline and then clears typing. A new deadline restarts both
    // the state and the effect.
    LaunchedEffect(until) { val d = until - System.currentTimeMillis(); if (d > 0) { delay(d); typing = false } }
    val pr = peer?.let { vm.presence[it.id] }
    val text = when {
        typing -> Str.t("x_typing")
        !vm.online -> Str.t("x_connecting")
        // For one-to-one chats, the presence pair's first value says online and its second is a
        // last-seen time. The !! runs only when that time is above 0, which a null pair can never
        // give, and no time at all leaves the subtitle empty.
        group == null -> if (pr?.first == true) Str.t("online") else if ((pr?.second ?: 0L) > 0L) Str.t("last_seen_time", "time" to listTime(pr!!.second)) else ""
        group.isChannel -> Str.t("x_followers_n", "n" to "${group.memberCount}")
        else -> Str.t("x_members_n", "n" to "${group.memberCount}")
    }
    // An empty subtitle draws nothing. Typing and online use the accent colour.
    if (text.isNotEmpty()) Text(text, color = if (typing || pr?.first == true) accent else muted, fontSize = 12.sp, maxLines = 1)
}

// A bar above the composer (reply or edit) with a cancel button.
@Composable
private fun ComposerBar(title: String, line: String, onClose: () -> Unit) {
    // The 3dp accent stripe on the left marks the bar the same way the quote bar marks a reply
    // inside a bubble.
    Row(Modifier.fillMaxWidth().background(panelLo).padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(3.dp).height(34.dp).background(accent))
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(title, color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(line, color = fg, fontSize = 13.sp, maxLines = 1)
        }
        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, Str.t("cancel"), tint = muted) }
    }
}

// A rounded panel dialog with a column of content.
@Composable
private fun ChatDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismiss) {
        // Every dialog gets the same rounded panel with 18dp padding; content runs in a
        // ColumnScope so callers can use weight.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(panel).padding(18.dp), content = content)
    }
}

// A panel over a dimmed chat; a tap outside it or Back closes it.
@Composable
private fun ChatOverlay(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Back dismisses the overlay while it is shown, instead of leaving the chat.
    BackHandler(onBack = onDismiss)
    // A tap anywhere on the dimmed backdrop dismisses the overlay.
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).pointerInput(onDismiss) { detectTapGestures { onDismiss() } }
        .padding(24.dp), contentAlignment = Alignment.Center) {
        // The empty tap detector on the panel takes taps inside it, so they do not reach the
        // backdrop and close the overlay.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(panel)
            .pointerInput(Unit) { detectTapGestures {} }.padding(18.dp), content = content)
    }
}

// New poll: a question, 2 to 10 options, and whether several answers may be picked.
@Composable
private fun PollDialog(vm: AppVm, onClose: () -> Unit) {
    // This state is not keyed, so it lasts only while the dialog is shown; closing and reopening
    // starts a fresh poll.
    var q by remember { mutableStateOf("") }
    // A new poll starts with two empty option fields, the minimum accepted.
    val opts = remember { mutableStateListOf("", "") }
    var multi by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    ChatOverlay(onClose) {
        Text(Str.t("new_poll"), color = fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // The fields scroll; the send button below them stays in view.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FormField(Str.t("ask_a_question"), null) { PlainTextField(q, { q = it }, Str.t("write_a_question"), modifier = Modifier.fillMaxWidth()) }
            opts.forEachIndexed { i, o ->
                FormField(null, null) { PlainTextField(o, { opts[i] = it }, Str.t("option_n", "n" to "${i + 1}"), modifier = Modifier.fillMaxWidth()) }
            }
            // The add link disappears once there are 10 options, which caps the list at 10.
            if (opts.size < 10) Text(Str.t("add_option"), color = accent, fontSize = 14.sp, modifier = Modifier.clickable { opts.add("") }.padding(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Str.t("allow_multiple_answers"), color = fg, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Switch(checked = multi, onCheckedChange = { multi = it })
            }
        }
        err?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp)) }
        Spacer(Modifier.height(8.dp))
        // Enabled only with a non-blank question. Options are trimmed and blanks dropped, so
        // ["Yes", " ", ""] becomes ["Yes"], shows the error and keeps the dialog open. Duplicates
        // are not filtered.
        PrimaryPillButton(Str.t("send_poll"), accent, enabled = q.isNotBlank()) {
            val o = opts.map { it.trim() }.filter { it.isNotEmpty() }
            if (o.size < 2) { err = Str.t("add_at_least_2_options") } else { vm.createPoll(q.trim(), o, multi); onClose() }
        }
    }
}

// Wallpaper behind the messages: this chat's choice, else the app's; "auto" follows the theme and
// "custom" is the picture picked in settings.
@Composable
private fun ChatWallpaper(vm: AppVm, cid: String) {
    // This chat's key wins over vm.bg, and "auto" is replaced by Th.defaultBg before drawing.
    val key = (Th.perChat[cid] ?: vm.bg).let { if (it == "auto") Th.defaultBg else it }
    val file = vm.bgFile
    // "custom" shows the picked file cropped to fill the screen. Without a file, it falls back to
    // the plain "custom" gradient.
    if (key == "custom" && file != null) AsyncImage(File(file), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    else Box(Modifier.fillMaxSize().background(chatWallBrush(key)))
}

/**
 * Maps wallpaper keys to label keys for Str.t; any key missing here gets no label on its swatch.
 */
private val wallLabels = mapOf("auto" to "auto", "midnight" to "x_midnight", "royal" to "x_royal")

// Plain gradients for the preset wallpaper keys.
private fun chatWallBrush(key: String): Brush = Brush.verticalGradient(when (key) {
    "sunrise" -> listOf(Color(0xFF3B1E54), Color(0xFF9B3F5F), Color(0xFFE07A5F))
    "daylight" -> listOf(Color(0xFFE9EEF7), Color(0xFFD3E0F2))
    "royal" -> listOf(Color(0xFF150A2E), Color(0xFF31205A))
    "auto" -> if (Th.dark) listOf(Color(0xFF0B0B14), Color(0xFF1A1A2E)) else listOf(Color(0xFFE9EEF7), Color(0xFFD3E0F2))
    "custom" -> listOf(Color(0xFF4A5568), Color(0xFF2D3748))
    else -> listOf(Color(0xFF0B0B14), Color(0xFF1A1A2E))
})
