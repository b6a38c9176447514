package com.tormenix.iera

/**
 * Content-type function that returns null for every item.
 */
internal object ChatListNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
