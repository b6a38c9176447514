package com.tormenix.iera

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Crop the chosen photo with the current zoom and offset into WEBP, and add it as a sticker. */
internal suspend fun cropAndAddSticker(vm: AppVm, busy: MutableState<Boolean>, b: Bitmap, viewPx: Float, scale: MutableState<Float>, off: MutableState<Offset>, msg: MutableState<String?>, onClose: () -> Unit) {
    // Busy is raised before the crop. Each outcome lowers it again, the failure path right away
    // and the success path in the callback.
    busy.value = true
    val bytes = withContext(Dispatchers.Default) {
        StickerMaker.cropToWebp(b, viewPx, scale.value, off.value.x, off.value.y)
    }
    if (bytes == null) {
        busy.value = false
        msg.value = Str.t("sticker_is_too_big_try_another_image")
    } else vm.addSticker(bytes, "image/webp", false) { given ->
        busy.value = false
        // Closes only when the sticker was accepted. Otherwise the screen stays open.
        if (given) onClose()
    }
}
