/*
 * Adds a sticker from a chat URL, then reloads the stickers and shows a confirmation through
 * vm.error.
 */
package com.tormenix.iera

class AppVmSaveStickerFromChat(
    private val url: String,
    private val vm: AppVm,
) {
    suspend operator fun invoke() {
        try {
            // The second argument is true when "gif" appears anywhere in the URL, in any case.
            Api.addSticker(url, url.contains("gif", ignoreCase = true))
            vm.loadStickers()
            vm.error = Str.t("saved_to_your_stickers")
        } catch (e: ApiError) { vm.error = e.message }
    }
}
