/*
 * Pinch and drag gestures update the shared scale and off that cropping later reads; zoom is
 * clamped, so 5 × 1.5 = 7.5 becomes 6.
 */
package com.tormenix.iera

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Drag to move, pinch to zoom; rotation is ignored. */
internal suspend fun stickerTransformGestures(scope: PointerInputScope, scale: MutableState<Float>, off: MutableState<Offset>) =
    scope.detectTransformGestures { _, pan, zoom, _ ->
        scale.value = (scale.value * zoom).coerceIn(1f, 6f)
        // Pan is added without any limit.
        off.value = off.value + pan
    }
