/*
 * Describes one session: id, device label, two Long timestamps and a current flag.
 */
package com.tormenix.iera

data class SessionInfo(val id: String, val device: String, val createdAt: Long, val lastActive: Long, val current: Boolean)
