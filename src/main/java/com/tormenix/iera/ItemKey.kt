package com.tormenix.iera

/** Key for the grid item at an index, taken from the item's key function. */
private class ItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * An index outside items throws. Lazy grids require keys to be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
