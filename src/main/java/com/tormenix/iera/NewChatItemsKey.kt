/*
 * Maps a list index to that item's key; out-of-range indices throw.
 */
package com.tormenix.iera

internal class NewChatItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
        override fun invoke(i: Int): Any = key(items[i])
    }
