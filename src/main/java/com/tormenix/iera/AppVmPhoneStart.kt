/*
 * Starts a phone-number change and, on success, stores PhoneChg at step one with the returned
 * nonce, bot URL and phone.
 */
package com.tormenix.iera

suspend fun appVmPhoneStart(full: String, vm: AppVm) {
        try {
            // An ApiError only sets vm.error and leaves phoneChg unchanged; any other exception
            // propagates to the caller.
            val j = Api.phoneStart(full)
            vm.phoneChg = PhoneChg(step = 1, nonce = j.getString("nonce"),
                botUrl = j.getString("bot_url"), phone = j.getString("phone"))
        } catch (e: ApiError) { vm.error = e.message }
    }
