/*
 * Turns an item-to-content-type lambda into an index lookup by applying it to items[index].
 */
package com.tormenix.iera

internal class ChatListContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
