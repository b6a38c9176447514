package com.tormenix.iera

/**
 * Passes only isChannel by name; the other patchGroup parameters keep their defaults.
 */
private suspend fun patchGroupFlag(cid: String, v: Boolean) {
    Api.patchGroup(cid, isChannel = v)
}
