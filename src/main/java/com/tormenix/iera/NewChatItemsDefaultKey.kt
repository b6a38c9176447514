package com.tormenix.iera

/**
 * Every item gets a null key, whatever is passed in.
 */
internal object NewChatItemsDefaultKey : (Any?) -> Nothing? {
        override fun invoke(it: Any?) = null
    }
