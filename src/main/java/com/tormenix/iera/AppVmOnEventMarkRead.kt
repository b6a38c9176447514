/*
 * Passes the message's conversation id, not its own id, to Api.markRead and ignores errors.
 */
package com.tormenix.iera

suspend fun onEventMarkRead(msg: Msg) { runCatching { Api.markRead(msg.convId) } }
