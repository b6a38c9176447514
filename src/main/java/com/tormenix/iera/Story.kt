/*
 * Holds one story: kind, optional text or media, background, creation time, seen state and view
 * count.
 */
package com.tormenix.iera

data class Story(
    val id: String, val kind: String, val text: String?,
    val bg: String, val mediaUrl: String?, val createdAt: Long, val seen: Boolean,
    val viewCount: Int
)
