/*
 * Holds the account summary that Api.account reads from the server.
 */
package com.tormenix.iera

data class Account(
    val username: String,
    val createdAt: Long,
    val phoneMasked: String?,
    val inviteLink: String,
    val inviteCount: Int,
    val topInviter: Boolean,
)
