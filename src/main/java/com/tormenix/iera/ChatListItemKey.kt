/*
 * Turns an item-to-key lambda into an index lookup by applying key to items[index].
 */
package com.tormenix.iera

internal class ChatListItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
