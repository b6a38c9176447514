package com.tormenix.iera

/** Maps a grid index to its item's content type. */
internal class StickerTrayItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
