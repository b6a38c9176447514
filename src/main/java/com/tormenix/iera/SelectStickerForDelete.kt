package com.tormenix.iera

import androidx.compose.runtime.MutableState

/** Picks a sticker as the delete target. */
internal class SelectStickerForDelete(private val sticker: Sticker, private val target: MutableState<Sticker?>) : () -> Unit { override fun invoke() { target.value = sticker } }
