/*
 * Opens a conversation with a user, hides the new-chat view, opens the chat and refreshes; API
 * errors set the error field.
 */
package com.tormenix.iera

suspend fun startWith(vm: AppVm, u: User) {
    try {
        val (s, user) = Api.openConv(u.id)
        vm.showNewChat = false
        vm.openWith(s, user)
        vm.refresh()
    } catch (e: ApiError) { vm.error = e.message }
}
