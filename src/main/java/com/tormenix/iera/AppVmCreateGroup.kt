package com.tormenix.iera

// Create a group with the selected users, then open it.
internal suspend fun AppVm.runCreateGroup(name: String) {
    try {
        val ids = newGroupSel.map { it.id }
        val g = Api.createGroup(name.trim(), ids)
        // The selection clears only on success, so a failed create keeps it.
        newGroupSel.clear(); showNewGroup = false; showNewChat = false; error = null
        openWith(g.id, g.peer, g.group); refresh()
    } catch (e: ApiError) { error = e.message }
}
