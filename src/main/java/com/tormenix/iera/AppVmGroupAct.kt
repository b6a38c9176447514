package com.tormenix.iera

/** Run a group mutation, then reload the open group's info. */
private suspend fun AppVm.groupAct(f: suspend () -> Unit) {
    try {
        f()
        // Reloads only when a conversation is open.
        openConvId?.let { loadGroup(it) }
        error = null
    } catch (e: ApiError) {
        error = e.message
    }
}
