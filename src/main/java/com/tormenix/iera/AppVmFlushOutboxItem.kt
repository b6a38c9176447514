/*
 * Sends one outbox message, swaps it into its chat, and keeps flushing while pending messages
 * remain.
 */
package com.tormenix.iera

internal suspend fun AppVm.flushOutboxItem(next: Msg) {
    try {
        val sent = Api.send(
            next.convId,
            next.type,
            next.body,
            next.mediaUrl,
            next.durationMs,
            next.replyTo,
            next.id,
            next.forwarded,
            next.viewOnce,
        )
        // Drops both the local copy and any entry with the returned id, so the message appears
        // once, then re-sorts by creation time.
        chats[next.convId] = ((chats[next.convId] ?: emptyList()).filterNot { it.id == next.id || it.id == sent.id } + sent)
            .sortedBy { it.createdAt }
        saveOutbox()
    } catch (e: ApiError) {
        // the message stays pending in the outbox, and flushing stops until the next call
        flushing = false
        return
    }
    flushing = false
    if (chats.values.flatten().any { it.pending }) flushOutbox()
}
