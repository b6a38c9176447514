package com.tormenix.iera

/**
 * Every item gets a null content type, whatever is passed in.
 */
internal object NewChatItemsNoContentType : (Any?) -> Nothing? {
        override fun invoke(it: Any?) = null
    }
