/*
 * Callable that sends the sticker's media URL through the view model.
 */
package com.tormenix.iera

internal class SendStickerAction(private val vm: AppVm, private val sticker: Sticker) : () -> Unit { override fun invoke() { vm.sendSticker(sticker.mediaUrl) } }
