package com.tormenix.iera

/** Delete a sticker on the server; any failure is ignored. */
suspend fun deleteStickerAction(sticker: Sticker) {
    // runCatching swallows every failure, so callers never learn whether deletion succeeded.
    runCatching { Api.deleteSticker(sticker.id) }
}
