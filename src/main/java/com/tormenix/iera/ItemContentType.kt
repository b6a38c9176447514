package com.tormenix.iera

/** Content type for the grid item at an index, taken from the item's content-type function. */
private class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Null, as returned by NullContentType, is one shared type for every item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
