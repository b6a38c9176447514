/*
 * Maps a list index to the content type that the supplied function gives the item at that index.
 */
package com.tormenix.iera

private class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
