/*
 * Verifies a code against the pending change's nonce; on success it clears the change and shows a
 * confirmation.
 */
package com.tormenix.iera

suspend fun appVmPhoneVerify(chg: PhoneChg, code: String, vm: AppVm) {
        try {
            Api.phoneVerify(chg.nonce, code)
            vm.phoneChg = null
            vm.error = Str.t("phone_number_updated")
        } catch (e: ApiError) {
            vm.error = e.message
            // Only too_many and expired drop the pending change; other error codes keep it in
            // place.
            if (e.code == "too_many" || e.code == "expired") vm.phoneChg = null
        }
    }
