package com.tormenix.iera

/** Delete a message on the server; any failure is ignored. */
suspend fun deleteMsgAction(msg: Msg) {
    // runCatching swallows every failure, so callers never learn whether deletion succeeded.
    runCatching { Api.delete(msg.id) }
}
