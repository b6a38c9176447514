/*
 * Resends a message's content to another conversation, marked forwarded, with a fresh id and no
 * reply, then refreshes.
 */
package com.tormenix.iera

import java.util.UUID

private suspend fun AppVm.forwardMessage(targetConvId: String, m: Msg) {
    runCatching {
        Api.send(
            targetConvId,
            m.type,
            m.body,
            m.mediaUrl,
            m.durationMs,
            null,
            UUID.randomUUID().toString(),
            true,
        )
        refresh()
    }.onFailure { e -> error = e.message }
}
