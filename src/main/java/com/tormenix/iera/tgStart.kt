/*
 * Starts the tg flow for a phone number, storing the returned nonce and bot URL and moving to step
 * 1.
 */
package com.tormenix.iera

suspend fun tgStart(vm: AppVm, ph: String) {
    // The finally block clears loading whether the call succeeds or throws.
    try {
        val r = Api.tgStart(ph)
        vm.tgNonce = r.getString("nonce"); vm.tgUrl = r.getString("bot_url")
        vm.tgPhone = ph; vm.tgVia = "tg"; vm.tgStep = 1
    } catch (e: ApiError) { vm.error = e.message } finally { vm.loading = false }
}
