package com.tormenix.iera

// Block a user and report it.
internal suspend fun AppVm.runBlockUser(userId: String, name: String) {
    try {
        Api.block(userId)
        // The error field also carries success notices, such as this confirmation.
        error = Str.t("blocked_name", "name" to name)
    } catch (e: ApiError) { error = e.message }
}
