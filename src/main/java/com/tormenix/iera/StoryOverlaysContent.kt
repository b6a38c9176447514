/*
 * Draws one full-screen story with its overlays: the content itself (an image with an optional
 * caption, or centred text on a coloured background), two invisible tap halves for stepping
 * through stories, and a top bar of progress segments, author and reply/close actions. In the
 * viewer's own-story mode it also draws a bottom row with the view count and a delete action. Taps
 * move through goToStory, which gets the caller's storyIndex and groupIndex states. Close and
 * reply both clear vm.storyOpen.
 */
package com.tormenix.iera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * storyIndex and groupIndex are MutableState so that goToStory can change them in place and the
 * caller recomposes with the new story.
 */
@Composable
internal fun StoryOverlaysContent(
    story: Story,
    vm: AppVm,
    storyIndex: androidx.compose.runtime.MutableState<Int>,
    group: StoryGroup,
    groupIndex: androidx.compose.runtime.MutableState<Int>,
    groups: List<StoryGroup>,
) {
        // The colour from story.bg is used only for kind "text"; every other kind, including
        // unknown ones, gets a black background.
        Box(Modifier.fillMaxSize().background(if (story.kind == "text") hex(story.bg) else Color.Black)) {
            // Only "image" shows media; any other kind falls to the else branch and shows
            // story.text, or an empty string when it is null.
            if (story.kind == "image") {
                // A null mediaUrl is passed on as an empty string; ContentScale.Fit keeps the
                // whole image visible, letterboxed on the black background.
                AsyncImage(mediaUrl(story.mediaUrl ?: ""), null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                if (!story.text.isNullOrBlank())
                    // The 60 dp bottom padding is applied inside the translucent strip, so the
                    // strip reaches below the caption text.
                    Text(story.text, modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.45f)).padding(14.dp).padding(bottom = 60.dp),
                        color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center)
            } else Text(story.text ?: "", modifier = Modifier.align(Alignment.Center).padding(32.dp), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

            // Tap areas: left half = previous, right half = next
            Row(Modifier.fillMaxSize()) {
                // A fresh interaction source with a null indication gives no ripple. Drawn after
                // the content, these halves catch taps on it; -1 steps back and +1 steps forward.
                Box(Modifier.weight(1f).fillMaxHeight().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { goToStory(group, groups, vm, storyIndex, groupIndex, -1) })
                Box(Modifier.weight(1f).fillMaxHeight().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { goToStory(group, groups, vm, storyIndex, groupIndex, +1) })
            }

            // Drawn after the tap row, so its clickable texts sit above the tap halves and receive
            // their taps first.
            Column(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(10.dp)) {
                // progress bars
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // One segment per story; segments up to and including the current index are
                    // solid. With 4 stories and index 1, the first two are solid and the last two
                    // are at 30% alpha.
                    group.stories.forEachIndexed { idx, _ ->
                        Box(Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp))
                            .background(Color.White.copy(alpha = if (idx <= storyIndex.value) 1f else 0.3f)))
                    }
                }
                Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(group.user, 36); Spacer(Modifier.width(10.dp))
                    Text(if (vm.storyMineMode) Str.t("my_story") else group.user.name, modifier = Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold)
                    // Reply closes the viewer and opens a chat with the story's author.
                    Text(Str.t("reply"), color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp,
                        modifier = Modifier.clickable { vm.storyOpen = null; vm.startWith(group.user) }.padding(8.dp))
                    // Unlike reply, closing also calls vm.loadStories() after clearing the open
                    // story.
                    Text("✕", color = Color.White, fontSize = 20.sp, modifier = Modifier.clickable { vm.storyOpen = null; vm.loadStories() }.padding(8.dp))
                }
            }

            if (vm.storyMineMode) {
                Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The story's viewCount fills the "n" placeholder of the localized text.
                    Text("👁 " + Str.t("viewers_n", "n" to story.viewCount.toString()), color = Color.White, modifier = Modifier.weight(1f))
                    // Delete acts on the story shown now; what the viewer shows next is left to
                    // vm.
                    Text(Str.t("delete"), color = Color(0xFFFF6B7B), fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { vm.deleteStory(story) }.padding(8.dp))
                }
            }
        }
    }
