/*
 * Immutable record of a conversation's peer, last message, unread count, pin, mute and group.
 */
package com.tormenix.iera

data class Conv(
    val id: String, val peer: User, val last: Msg?, val unread: Int,
    val lastAt: Long, val pinned: Boolean = false, val mutedUntil: Long? = null,
    val group: Group? = null,
)
