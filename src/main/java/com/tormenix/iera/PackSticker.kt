/*
 * Pairs a sticker's media URL with a flag marking whether it is animated.
 */
package com.tormenix.iera

data class PackSticker(val mediaUrl: String, val animated: Boolean)
