package com.tormenix.iera

// Cancel a scheduled message; failures are ignored.
internal suspend fun AppVm.runCancelScheduled(id: String) {
    // runCatching swallows every exception, so a failed cancel is never shown.
    runCatching { Api.cancelScheduled(id) }
}
