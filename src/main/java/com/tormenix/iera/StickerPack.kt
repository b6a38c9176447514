/*
 * Holds a sticker pack's details, its stickers, add count, and a changeable added flag.
 */
package com.tormenix.iera

data class StickerPack(
    val id: String,
    val name: String,
    val description: String,
    val coverUrl: String?,
    val stickers: List<PackSticker>,
    val adds: Int,
    var added: Boolean
)
