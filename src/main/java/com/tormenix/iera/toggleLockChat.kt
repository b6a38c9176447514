/*
 * Locks or unlocks a chat on the server, then mirrors that in lockedChats and recomputes the
 * secure flag.
 */
package com.tormenix.iera

suspend fun toggleLockChat(vm: AppVm, convId: String, lock: Boolean) {
    try {
        Api.lockChat(convId, lock)
        if (lock) vm.lockedChats.add(convId) else vm.lockedChats.remove(convId)
        vm.updateFlagSecure()
    } catch (e: ApiError) { vm.error = e.message }
}
