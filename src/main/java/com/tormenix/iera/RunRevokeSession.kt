/*
 * Revokes a session, removes it locally and posts a logged-out notice.
 */
package com.tormenix.iera

suspend fun AppVm.runRevokeSession(s: SessionInfo) {
    try {
        Api.revokeSession(s.id)
        sessions = sessions?.filter { it.id != s.id }
        error = Str.t("device_logged_out")
    } catch (e: ApiError) { error = e.message }
}
