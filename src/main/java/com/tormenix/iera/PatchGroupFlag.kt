package com.tormenix.iera

/**
 * Passes only onlyAdmins by name; the other patchGroup parameters keep their defaults.
 */
internal suspend fun patchGroupFlag(cid: String, v: Boolean) {
    Api.patchGroup(cid, onlyAdmins = v)
}
