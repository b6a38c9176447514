/*
 * Unblocks a user on the server, then removes every blockedUsers entry with that user ID.
 */
package com.tormenix.iera

suspend fun unblockUser(vm: AppVm, userId: String) {
    try {
        Api.unblock(userId)
        vm.blockedUsers = vm.blockedUsers.filter { it.first.id != userId }
    } catch (e: ApiError) { vm.error = e.message }
}
