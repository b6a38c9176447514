/*
 * Sends the message id to Api.markViewed and ignores any exception it throws.
 */
package com.tormenix.iera

suspend fun markViewed(msg: Msg) { runCatching { Api.markViewed(msg.id) } }
