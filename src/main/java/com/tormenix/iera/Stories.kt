package com.tormenix.iera

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

// Background palette for text stories.
private val StoryBgs = listOf("#7B5CFF","#4F7BFF","#FF5C7B","#1FB67A","#F59E0B","#0F172A")

// Color from a hex string, falling back to the first palette purple on a bad value.
private fun hex(s: String): Color = try { Color(android.graphics.Color.parseColor(s)) } catch (e: Exception) { Color(0xFF7B5CFF) }

// ---------------------------------------------------------------------------
// StoriesStrip: "Add story" plus one round ring per active author.
// ---------------------------------------------------------------------------
@Composable
fun StoriesStrip(vm: AppVm) {
    // The Unit key loads once each time the strip enters composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.loadStories() }
    LazyRow(Modifier.fillMaxWidth().padding(vertical = 6.dp),
        contentPadding = PaddingValues(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        item { StoriesStripAdd(vm) }   // "add story" tile
        // One round avatar per active author, ring-colour by unseen state.
        itemsIndexed(vm.storiesFeed) { i, g ->
            val allSeen = g.stories.all { it.seen }
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(62.dp).clickable { vm.openStory(i) }) {
                // The gradient fills the circle and the 3dp padding insets the avatar, leaving the
                // gradient visible as the ring. An empty story list counts as all seen and gets
                // the gray ring.
                Box(Modifier.size(56.dp).clip(CircleShape)
                    .background(if (allSeen) Brush.linearGradient(listOf(Color.Gray, Color.Gray))
                        else Brush.linearGradient(listOf(Color(0xFFFF3366), Color(0xFF7B5CFF))))
                    .padding(3.dp)) {
                    if (g.avatar != null) AsyncImage(model = g.avatar, contentDescription = null, modifier = Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                    else Box(Modifier.fillMaxSize().clip(CircleShape).background(accent), contentAlignment = Alignment.Center) {
                        // First letter of the name as an initial; a null or empty name shows
                        // nothing.
                        Text(g.name.orEmpty().take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
                Text(g.name.orEmpty(), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Overlays: story viewer with next/prev navigation between users, plus the
// compose sheet.
// ---------------------------------------------------------------------------
@Composable
fun StoryOverlays(vm: AppVm) {
    // STORY VIEWER: full-screen dialog with text or photo, progress, navigation.
    val open = vm.storyOpen
    if (open != null) {
        val groups = open.first
        val startIndexRaw = open.second
        // Keyed on groups so both indices reset when a different list is opened, while paging
        // within the same list keeps them.
        var gIndex by remember(groups) { mutableStateOf(startIndexRaw) }
        // Starts at the first unseen story of the opening group. indexOfFirst gives -1 when every
        // story is seen, so coerceAtLeast(0) falls back to the first one. Example: seen flags
        // [true, true, false] give 2, and [true, true] give 0.
        var sIndex by remember(groups) { mutableStateOf(groups[startIndexRaw].stories.indexOfFirst { !it.seen }.coerceAtLeast(0)) }
        val group = groups[gIndex]
        val story = group.stories[sIndex]

        // Mark the current story as seen (unless viewing our own list).
        LaunchedEffect(story.id) { if (!vm.storyMineMode) vm.markStorySeen(story) }

        // --- Navigation helper: advance within group, then to the next group. ---
        fun go(dir: Int) {
            // Forward past the last story moves to the next group's first story, and past the last
            // group it closes the viewer and reloads. Backward stops at the group's first story
            // and never returns to an earlier group.
            val next = sIndex + dir
            if (next in group.stories.indices) sIndex = next
            else if (dir > 0 && gIndex + 1 < groups.size) { gIndex += 1; sIndex = 0 }
            else if (dir > 0) { vm.storyOpen = null; vm.loadStories() }
        }
        // Reloading on close refreshes the strip so rings reflect the stories just marked seen.
        Dialog(onDismissRequest = { vm.storyOpen = null; vm.loadStories() },
            properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The whole screen advances on tap. The left-third box below is declared later, so it
            // sits on top and takes taps in that area first.
            Box(Modifier.fillMaxSize().background(Color.Black)
                // Tap right 2/3 = next, left 1/3 = prev.
                .clickable { go(1) }) {
                if (story.kind == "photo" && story.media != null) {
                    AsyncImage(story.media, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                } else {
                    Box(Modifier.fillMaxSize().background(hex(story.bg)).padding(28.dp), contentAlignment = Alignment.Center) {
                        Text(story.caption, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    }
                }
                // Left-third tap goes back; separate gesture so it does not fight next-tap.
                Box(Modifier.fillMaxWidth(0.33f).fillMaxHeight().align(Alignment.CenterStart).clickable { go(-1) })

                // Progress bars across all stories in this group.
                Row(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(horizontal = 10.dp, vertical = 8.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Bars up to and including the current story are solid. Example: five stories
                    // with sIndex 2 fill three bars.
                    group.stories.forEachIndexed { i, _ ->
                        Box(Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp))
                            .background(if (i <= sIndex) Color.White else Color.White.copy(alpha = 0.35f)))
                    }
                }
                // Header: avatar + name + who viewed (only on my own story).
                Row(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 20.dp, start = 12.dp, end = 12.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically) {
                    if (group.avatar != null) AsyncImage(group.avatar, null, Modifier.size(34.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(8.dp))
                    // A null name shows as empty text; the weight keeps the trailing items at the
                    // row's end.
                    Text(group.name ?: "", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // The view count is shown and tappable only when browsing our own stories.
                    if (vm.storyMineMode) Text("\u{1F441} ${story.views}", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp,
                        modifier = Modifier.padding(end = 10.dp).clickable { vm.viewStoryViewers(story) })
                    Text(Str.t("reply"), color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp,
                        modifier = Modifier.clickable { vm.openStoryReply(story) })
                }
            }
        }
    }

    // STORY COMPOSE: text story (colored bg) or photo story (image + caption).
    if (vm.storyComposing) {
        // Local mutable state (composer-scoped).
        var text by remember { mutableStateOf("") }
        // Holds the hex string itself, which is passed to postTextStory as the background.
        var bg by remember { mutableStateOf(StoryBgs[0]) }
        var photo by remember { mutableStateOf<Uri?>(null) }
        // A cancelled pick returns null and leaves any current photo in place.
        val pickStoryPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) photo = uri
        }
        Dialog(onDismissRequest = { vm.storyComposing = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Black behind a photo so Fit letterboxing shows no swatch colour.
            Box(Modifier.fillMaxSize().background(if (photo != null) Color.Black else hex(bg))) {
                // Photo preview; the text field sits over it.
                if (photo != null) AsyncImage(photo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                // Caps length at 200 for a caption and 500 for a text story, dropping extra pasted
                // characters. Adding a photo afterwards does not shorten text already typed until
                // the next edit.
                TextField(text, { text = it.take(if (photo != null) 200 else 500) },
                    Modifier.align(Alignment.Center).fillMaxWidth().padding(24.dp),
                    textStyle = TextStyle(color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
                    placeholder = { Text(if (photo != null) Str.t("story_caption_hint") else Str.t("say_something"), color = Color.White.copy(alpha = 0.6f)) },
                    colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent, cursorColor = Color.White))
                Row(Modifier.align(Alignment.TopCenter).statusBarsPadding().fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(Str.t("new_story"), color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text("\u2715", color = Color.White, fontSize = 20.sp, modifier = Modifier.clickable { vm.storyComposing = false }.padding(8.dp))
                }
                Column(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().fillMaxWidth().padding(16.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Background swatches apply to text stories only; photo stories keep the image.
                        if (photo == null) StoryBgs.forEach { c ->
                            Box(Modifier.size(30.dp).clip(CircleShape).background(hex(c)).border(2.dp, if (c == bg) Color.White else Color.White.copy(alpha = 0.3f), CircleShape).clickable { bg = c })
                        }
                        // Pushes the photo button to the end of the row.
                        Spacer(Modifier.weight(1f))
                        // Pick or remove the story photo.
                        Text(if (photo != null) Str.t("remove_photo") else Str.t("photo"),
                            color = Color.White, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.18f))
                                .clickable { if (photo != null) photo = null else pickStoryPhoto.launch("image/*") }
                                .padding(horizontal = 12.dp, vertical = 8.dp))
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(accent).clickable {
                        // Copied to a local val so the delegated state can be smart-cast to
                        // non-null.
                        val p = photo
                        // A photo story posts even with a blank caption, and the caption is sent
                        // untrimmed. Only text stories require non-blank text and trim it.
                        if (p != null) vm.postPhotoStory(p, text)
                        else if (text.isBlank()) vm.error = Str.t("write_something_first")
                        else vm.postTextStory(text.trim(), bg)
                    }.padding(14.dp), horizontalArrangement = Arrangement.Center) {
                        Text(Str.t("share_story"), color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
