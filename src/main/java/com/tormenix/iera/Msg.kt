package com.tormenix.iera

// A chat message
data class Msg(
    val id: String,
    val convId: String,
    val senderId: String,
    val type: String,
    val body: String?,           // message text
    val mediaUrl: String?,       // url of the media file
    val durationMs: Long,        // media duration in milliseconds
    val replyTo: String?,        // id of the message replied to
    val createdAt: Long,
    val editedAt: Long?,
    val deleted: Boolean,
    val reactions: List<Reaction>,
    val forwarded: Boolean = false, // forwarded message
    val pending: Boolean = false, // not yet confirmed as sent
    val viewOnce: Boolean = false, // view-once message
    val viewedAt: Long? = null, // when a view-once message was viewed
    val poll: Poll? = null, // poll attached to the message
)
