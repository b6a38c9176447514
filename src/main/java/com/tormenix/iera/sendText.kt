/*
 * Sends new text for an existing message; an API failure is stored as the view model's error.
 */
package com.tormenix.iera

suspend fun sendText(vm: AppVm, e: Msg, txt: String) {
    try { Api.edit(e.id, txt) } catch (ex: ApiError) { vm.error = ex.message }
}
