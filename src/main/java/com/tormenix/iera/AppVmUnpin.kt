package com.tormenix.iera

// Unpin the chat's pinned message and clear the local pinned state.
internal suspend fun AppVm.unpin(cid: String) {
    // Local pinned state clears only after the server call succeeds; any failure is ignored.
    try { Api.pinMessage(cid, null); pinned = null } catch (_: Throwable) {}
}
