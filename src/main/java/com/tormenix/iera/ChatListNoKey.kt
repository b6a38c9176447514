package com.tormenix.iera

/**
 * Key function that returns null for every item.
 */
internal object ChatListNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
