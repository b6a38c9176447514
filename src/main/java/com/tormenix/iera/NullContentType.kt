package com.tormenix.iera

/** Default content type for grid items: none. */
private object NullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
