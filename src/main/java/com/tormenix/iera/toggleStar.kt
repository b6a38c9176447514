/*
 * Stars or unstars a message on the server, updates the local starred IDs and clears the starred
 * list.
 */
package com.tormenix.iera

suspend fun toggleStar(vm: AppVm, m: Msg, on: Boolean) {
    try {
        Api.star(m.id, on)
        vm.starredIds = if (on) vm.starredIds + m.id else vm.starredIds - m.id
        vm.starredList = null
    } catch (e: ApiError) { vm.error = e.message }
}
