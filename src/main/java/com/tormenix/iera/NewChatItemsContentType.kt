/*
 * Maps a list index to that item's content type; out-of-range indices throw.
 */
package com.tormenix.iera

internal class NewChatItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
        override fun invoke(i: Int): Any? = contentType(items[i])
    }
