package com.tormenix.iera

// Close a poll and store the updated poll on its message.
internal suspend fun AppVm.runClosePoll(m: Msg) {
    try {
        val updated = Api.closePoll(m.id)
        mapMsg(m.convId, m.id) { it.copy(poll = updated) }
    } catch (e: ApiError) {
        // Falls back to a generic message when the exception has none.
        error = e.message ?: Str.t("could_not_close_the_poll")
    }
}
