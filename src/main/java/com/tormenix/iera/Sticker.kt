/*
 * Holds a sticker's id, media URL and whether it is animated.
 */
package com.tormenix.iera

data class Sticker(
    val id: String,
    val mediaUrl: String,
    val animated: Boolean
)
