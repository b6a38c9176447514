/*
 * Turns a picked photo into a sticker or a crop source: handleStickerPhotoPick launches
 * pickStickerPhoto, which reads the type and bytes. A GIF goes straight to vm.addSticker, and
 * anything else is decoded into bmp for cropping. busy is set only around addSticker, and errors
 * end up in msg.
 */
package com.tormenix.iera

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A photo arrived — GIFs are added as they are, anything else is decoded into the bitmap. */
private suspend fun pickStickerPhoto(ctx: Context, u: Uri, vm: AppVm, msg: MutableState<String?>, busy: MutableState<Boolean>, onClose: () -> Unit, bmp: MutableState<Bitmap?>, scale: MutableState<Float>, off: MutableState<Offset>) {
    // An unknown type never matches GIF, so such files are decoded.
    val mime = ctx.contentResolver.getType(u) ?: ""
    // raw is null when the stream cannot be opened; even a GIF then takes the decode path.
    val raw = withContext(Dispatchers.IO) { ctx.contentResolver.openInputStream(u)?.use { it.readBytes() } }
    if (raw != null && mime == "image/gif") {
        // Checked before busy is set, so an oversized GIF leaves busy untouched.
        if (raw.size > STICKER_MAX_BYTES) { msg.value = Str.t("this_gif_is_bigger_than_400_kb_use_a_shorter"); return }
        busy.value = true
        vm.addSticker(raw, "image/gif", true) { given ->
            busy.value = false
            if (given) onClose()
        }
    } else {
        bmp.value = withContext(Dispatchers.IO) { StickerMaker.decode(ctx, u) }
        // Resetting zoom and offset makes each new bitmap start unzoomed and centred.
        scale.value = 1f
        off.value = Offset.Zero
        if (bmp.value == null) msg.value = Str.t("could_not_open_that_image")
    }
}

/** Picker result: a picked uri starts [pickStickerPhoto] in [scope]; null (picker cancelled) starts nothing. */
internal fun handleStickerPhotoPick(
    scope: CoroutineScope, ctx: Context, vm: AppVm, msg: MutableState<String?>, busy: MutableState<Boolean>,
    onClose: () -> Unit, bmp: MutableState<Bitmap?>, scale: MutableState<Float>, off: MutableState<Offset>, uri: Uri?,
): Any? = uri?.let { u ->
    scope.launch {
        // Any exception clears busy and shows its message, which may be null.
        try { pickStickerPhoto(ctx, u, vm, msg, busy, onClose, bmp, scale, off) }
        catch (e: Exception) { busy.value = false; msg.value = e.message }
    }
}
