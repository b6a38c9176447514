package com.tormenix.iera

/**
 * Returns null for every item, so no item gets its own key.
 */
internal class ArchivedItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
