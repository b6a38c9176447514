/*
 * Creates a channel with trimmed name and handle, closes both new-chat dialogs, opens it, and
 * shows any API error.
 */
package com.tormenix.iera

// Create a channel, then open it.
internal suspend fun AppVm.runCreateChannel(name: String, handle: String, desc: String) {
    try {
        val c = Api.createChannel(name.trim(), handle.trim(), desc)
        showNewChannel = false; showNewChat = false; error = null
        openWith(c.id, c.peer, c.group); refresh()
    } catch (e: ApiError) { error = e.message }
}
