/*
 * Wraps the photo picker's result callback in a class holding the screen's state, so a picked Uri
 * is handed on with that state to handleStickerPhotoPick.
 */
package com.tormenix.iera

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing Function1<Uri?, Any?> lets an instance be passed where a (Uri?) -> Any? callback is
 * expected.
 */
class StickerPhotoPickAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val vm: AppVm,
    private val msg: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val onClose: () -> Unit,
    private val bmp: MutableState<Bitmap?>,
    private val scale: MutableState<Float>,
    private val off: MutableState<Offset>,
) : Function1<Uri?, Any?> {

    override fun invoke(uri: Uri?): Any? {

        // Returns the launched Job for a Uri, or null when the picker gave none.
        return handleStickerPhotoPick(
            scope,
            context,
            vm,
            msg,
            busy,
            onClose,
            bmp,
            scale,
            off,
            uri
        )
    }
}
