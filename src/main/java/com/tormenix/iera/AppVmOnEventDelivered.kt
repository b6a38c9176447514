/*
 * Wraps the one message id in a single-element list for Api.delivered and ignores failures.
 */
package com.tormenix.iera

suspend fun onEventDelivered(msg: Msg) { runCatching { Api.delivered(listOf(msg.id)) } }
