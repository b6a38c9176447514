/*
 * Renders the stories feature in Compose: a horizontal strip of author rings led by a personal
 * tile, a full-screen viewer dialog and a composer dialog. These parts share state only through
 * the AppVm. The strip and tile set vm.storyOpen (a list of groups paired with a start group
 * index) or vm.storyComposing, and StoryOverlays shows the matching dialog whenever one of those
 * fields is set. Inside the viewer, the current group and story positions live in local
 * MutableState values, which goToStory moves through. The strip asks for stories when it first
 * enters composition, and leaving the viewer asks again.
 */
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
internal fun hex(s: String): Color = try { Color(android.graphics.Color.parseColor(s)) } catch (e: Exception) { Color(0xFF7B5CFF) }

// ---------------------------------------------------------------------------
// StoriesStrip: "Add story" plus one round ring per active author.
// ---------------------------------------------------------------------------
@Composable
fun StoriesStrip(vm: AppVm) {
    // Keyed on Unit, so the load runs once when the strip enters composition, not on every
    // recomposition; it runs again only if the strip leaves and re-enters composition.
    LaunchedEffect(Unit) { vm.loadStories() }
    LazyRow(Modifier.fillMaxWidth().padding(vertical = 6.dp),
        contentPadding = PaddingValues(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        item { StoriesStripAdd(vm) }   // "add story" tile
        // One round avatar per active author, ring-colour by unseen state.
        itemsIndexed(vm.storiesFeed) { i, g ->
            val allSeen = g.stories.all { it.seen }
            // The index i is the author's position in vm.storiesFeed and is exactly what
            // vm.openStory receives.
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(62.dp).clickable { vm.openStory(i) }) {
                // The 3 dp padding inside the gradient-filled circle leaves a visible ring around
                // the avatar. The ring is gray when every story in the group is seen and
                // pink-to-purple when at least one is unseen. A group with an empty story list
                // counts as all seen, since all() is true on an empty list.
                Box(Modifier.size(56.dp).clip(CircleShape)
                    .background(if (allSeen) Brush.linearGradient(listOf(Color.Gray, Color.Gray))
                        else Brush.linearGradient(listOf(Color(0xFFFF3366), Color(0xFF7B5CFF))))
                    .padding(3.dp)) {
                    // A non-null avatar path goes through mediaUrl and is cropped to the circle;
                    // without one, an accent circle with the name's initial is drawn instead.
                    if (g.user.avatar != null) AsyncImage(model = mediaUrl(g.user.avatar), contentDescription = null, modifier = Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                    else Box(Modifier.fillMaxSize().clip(CircleShape).background(accent), contentAlignment = Alignment.Center) {
                        // First letter of the name as an initial; an empty name shows nothing.
                        Text(g.user.name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
                // Long names are cut to one line with an ellipsis, keeping every tile at the same
                // 62 dp width.
                Text(g.user.name, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

// "My story" tile: opens my own stories with their view counts, or the composer when I have none.
// The "+" badge always opens the composer.
@Composable
fun StoriesStripAdd(vm: AppVm) {
    // With no signed-in user (vm.me null) this tile is not drawn at all, and the strip starts
    // directly with the other authors.
    val me = vm.me ?: return
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(62.dp).clickable {
        // With no own stories, a tap opens the composer. Otherwise it sets mine-mode before
        // opening a one-group list at group 0, and the viewer checks that flag to skip marking
        // these stories as seen.
        if (vm.storiesMine.isEmpty()) vm.storyComposing = true
        else { vm.storyMineMode = true; vm.storyOpen = listOf(StoryGroup(me, vm.storiesMine)) to 0 }
    }) {
        Box(Modifier.size(56.dp)) {
            Box(Modifier.fillMaxSize().clip(CircleShape).background(if (vm.storiesMine.isEmpty()) Color.Gray else accent).padding(3.dp)) { Avatar(me, 50) }
            // The badge has its own clickable on top of the tile. A tap on it opens the composer
            // even when own stories exist, instead of the viewer.
            Box(Modifier.align(Alignment.BottomEnd).size(20.dp).clip(CircleShape).background(accent).clickable { vm.storyComposing = true }, contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Add, Str.t("new_story"), Modifier.size(16.dp), tint = Color.White)
            }
        }
        Text(Str.t("my_story"), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
    }
}

// --- Navigation helper: advance within group, then to the next group. ---
fun goToStory(group: StoryGroup, groups: List<StoryGroup>, vm: AppVm, storyIndex: MutableState<Int>, groupIndex: MutableState<Int>, dir: Int) {
    // Moves dir steps, expected +1 or -1. Example: with 3 stories, storyIndex 2 and dir +1, next
    // is 3, which is outside 0..2. If groupIndex is 1 of 3 groups, it moves to group 2, story 0.
    // In the last group it closes the viewer and reloads stories. With dir -1 at story 0 nothing
    // changes, so going back never crosses into the previous group.
    val next = storyIndex.value + dir
    if (next in group.stories.indices) storyIndex.value = next
    else if (dir > 0 && groupIndex.value + 1 < groups.size) { groupIndex.value += 1; storyIndex.value = 0 }
    else if (dir > 0) { vm.storyOpen = null; vm.loadStories() }
}

// ---------------------------------------------------------------------------
// Overlays: story viewer with next/prev navigation between users, plus the
// compose sheet.
// ---------------------------------------------------------------------------
@Composable
fun StoryOverlays(vm: AppVm) {
    // STORY VIEWER: full-screen dialog with text or photo, progress, navigation.
    val open = vm.storyOpen
    // vm.storyOpen pairs the list of groups with the index of the group to start in; null means
    // the viewer is closed.
    if (open != null) {
        val groups = open.first
        val startIndexRaw = open.second
        // Both positions are remembered with the groups list as key. Opening a different list
        // resets them, while moves inside the viewer survive recomposition.
        val gIndex = remember(groups) { mutableStateOf(startIndexRaw) }
        // Starts at the first unseen story of the start group. Seen flags [true, true, false] give
        // 2. When all are seen, indexOfFirst returns -1, which coerceAtLeast turns into 0.
        val sIndex = remember(groups) { mutableStateOf(groups[startIndexRaw].stories.indexOfFirst { !it.seen }.coerceAtLeast(0)) }
        val group = groups[gIndex.value]
        // Indices are used without checks, so the start group index must be within groups and
        // every group's story list must be non-empty.
        val story = group.stories[sIndex.value]

        // Mark the current story as seen (unless viewing our own list).
        LaunchedEffect(story.id) { if (!vm.storyMineMode) vm.markStorySeen(story) }

        // Dismissing closes the viewer and reloads stories, the same exit goToStory takes when
        // moving past the last group.
        Dialog(onDismissRequest = { vm.storyOpen = null; vm.loadStories() },
            properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The index states are passed as MutableState, so the content can change the current
            // group and story and this function recomposes with the new ones.
            StoryOverlaysContent(story, vm, sIndex, group, gIndex, groups)
        }
    }

    // STORY COMPOSE: text story (colored bg) or photo story (image + caption).
    if (vm.storyComposing) {
        // Local mutable state (composer-scoped).
        var text by remember { mutableStateOf("") }
        // Composer state is remembered inside this branch. Closing the composer drops the text,
        // background and photo, and each opening starts empty with the first palette color.
        var bg by remember { mutableStateOf(StoryBgs[0]) }
        // The photo is kept both as a MutableState object and as a delegate, because the caption
        // placeholder takes the state object itself.
        val photoState = remember { mutableStateOf<Uri?>(null) }; var photo by photoState
        // A cancelled pick returns null and keeps any earlier photo.
        val pickStoryPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) photo = uri
        }
        Dialog(onDismissRequest = { vm.storyComposing = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Behind a photo the box is black, and ContentScale.Fit may leave parts of it
            // uncovered; text stories use the chosen palette color.
            Box(Modifier.fillMaxSize().background(if (photo != null) Color.Black else hex(bg))) {
                // Photo preview; the text field sits over it.
                if (photo != null) AsyncImage(photo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                // Each edit is cut to 200 characters for a photo caption or 500 for a text story;
                // pasting 600 characters into a text story keeps the first 500. The limit applies
                // on edit, so text typed before adding a photo is shortened only at its next
                // change.
                TextField(text, { text = it.take(if (photo != null) 200 else 500) },
                    Modifier.align(Alignment.Center).fillMaxWidth().padding(24.dp),
                    textStyle = TextStyle(color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
                    placeholder = { StoryOverlaysCaption(photoState)() },
                    colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent, cursorColor = Color.White))
                Row(Modifier.align(Alignment.TopCenter).statusBarsPadding().fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(Str.t("new_story"), color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // The cross only clears the flag; like a dismiss, it discards the draft.
                    Text("\u2715", color = Color.White, fontSize = 20.sp, modifier = Modifier.clickable { vm.storyComposing = false }.padding(8.dp))
                }
                Column(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().fillMaxWidth().padding(16.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Background swatches apply to text stories only; photo stories keep the image.
                        if (photo == null) StoryBgs.forEach { c ->
                            Box(Modifier.size(30.dp).clip(CircleShape).background(hex(c)).border(2.dp, if (c == bg) Color.White else Color.White.copy(alpha = 0.3f), CircleShape).clickable { bg = c })
                        }
                        // The spacer pushes the photo button to the right edge whether or not the
                        // swatches are shown.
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
                        // A photo takes precedence and is posted with the caption as typed, even
                        // if blank. Without a photo, blank text sets vm.error instead of posting,
                        // and otherwise a text story is sent trimmed with its background hex. This
                        // handler does not clear storyComposing itself.
                        val p = photo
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
