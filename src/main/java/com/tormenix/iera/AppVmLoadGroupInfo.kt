package com.tormenix.iera

/** Load/refresh a group's info (silent — used by group actions). */
private suspend fun AppVm.loadGroupInfo(id: String) {
    runCatching {
        val (g, m) = Api.groupInfo(id)
        // Applied only if that group is still open; failures are ignored.
        if (openConvId == id) { openGroup = g; groupMembers = m }
    }
}
