package com.tormenix.iera

/**
 * Returns null for every item, so all items share one content type.
 */
internal class ArchivedItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
