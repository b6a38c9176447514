/*
 * Content-type lambda that ignores its item and always returns null.
 */
package com.tormenix.iera

private object DiscoverNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
