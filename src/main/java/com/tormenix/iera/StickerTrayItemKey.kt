package com.tormenix.iera

/** Maps a grid index to its item's key. */
internal class StickerTrayItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
