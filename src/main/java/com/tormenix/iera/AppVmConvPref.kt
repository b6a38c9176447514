package com.tormenix.iera

// Update the signed-in user's per-conversation flags (pin / archive / mute).
internal suspend fun AppVm.runConvPref(convId: String, pinned: Boolean?, archived: Boolean?, mutedUntil: Long?) {
    // Null flags are passed through, and both lists reload only after a successful update.
    runCatching { Api.putConvPrefs(convId, pinned, archived, mutedUntil); refresh(); loadArchived() }
        .onFailure { error = it.message }
}
