package com.tormenix.iera

/** A starred message with the chat and sender it came from. */
data class Starred(
    val msg: Msg,
    val chatTitle: String,
    val senderName: String,
    val mine: Boolean,
    val starredAt: Long,
)
