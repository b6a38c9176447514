/*
 * Sends a typing signal for an id; runCatching discards any failure silently.
 */
package com.tormenix.iera

suspend fun appVmOnTyping(id: String) { runCatching { Api.typing(id) } }
