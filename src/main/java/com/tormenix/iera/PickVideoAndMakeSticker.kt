/*
 * Converts a picked video to a GIF off the main thread, then hands it to the view model. Progress
 * is reported through busy and errors through msg.
 */
package com.tormenix.iera

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Turns a picked video into a sticker on a background thread. Success closes the sheet. */
internal suspend fun pickVideoAndMakeSticker(
    vm: AppVm, busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    ctx: Context, u: Uri, onClose: () -> Unit
) {
    busy.value = true; msg.value = null
    // Any conversion exception becomes null, so it takes the same failure path.
    val gif = withContext(Dispatchers.IO) { try { StickerMaker.videoToGif(ctx, u) } catch (e: Exception) { null } }
    if (gif == null) { busy.value = false; msg.value = Str.t("could_not_turn_that_video_into_a_sticker_try"); return }
    // busy clears only in the callback, and the sheet closes only if the sticker was added.
    vm.addSticker(gif, "image/gif", true) { added -> busy.value = false; if (added) onClose() } }
