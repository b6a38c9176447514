package com.tormenix.iera

// Add a sticker pack to the user's tray and mark it as added locally.
internal suspend fun AppVm.runAddPack(pack: StickerPack) {
    try {
        val added = Api.addStickerPack(pack.id)
        packs = packs?.map { p -> if (p.id == pack.id) p.copy(added = true) else p }
        loadStickers()
        // A count of zero means nothing new was added, so the tray message replaces the count.
        error = if (added > 0) Str.t("added_n_stickers", "n" to added.toString())
                else Str.t("already_in_your_tray")
    } catch (e: ApiError) { error = e.message }
}
