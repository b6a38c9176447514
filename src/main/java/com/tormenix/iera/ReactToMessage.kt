package com.tormenix.iera

suspend fun reactToMessage(msg: Msg, emoji: String) {
    // Every failure is swallowed, and the caller gets no signal.
    runCatching { Api.react(msg.id, emoji) }
}
