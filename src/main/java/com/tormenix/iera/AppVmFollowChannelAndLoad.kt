/*
 * Follows a channel or toggles its follow, reloads conversations newest-first, then opens the
 * channel's chat or reloads discovery.
 */
package com.tormenix.iera

internal suspend fun AppVm.followChannelAndLoad(ch: Api.Channel, open: Boolean) {
    try {
        // Opening always passes true; otherwise the follow state is toggled.
        Api.followChannel(ch.id, !ch.following || open)
        val fresh = Api.conversations()
        convs.clear()
        convs.addAll(fresh.sortedByDescending { it.lastAt })
        if (open) {
            showDiscover = false
            showNewChat = false
            convs.firstOrNull { it.id == ch.id }?.let { openChat(it) }
        } else {
            loadDiscover("")
        }
    } catch (e: ApiError) {
        error = e.message
    }
}
