/*
 * A key function that ignores its item and always returns null.
 */
package com.tormenix.iera

private object ItemsDefaultKey : (Any) -> Any? {
    override operator fun invoke(item: Any): Any? = null
}
