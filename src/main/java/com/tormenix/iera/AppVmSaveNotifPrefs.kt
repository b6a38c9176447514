/*
 * Uploads notification preferences along with the device's current UTC offset, and puts any
 * failure's message in vm.error.
 */
package com.tormenix.iera

import java.util.TimeZone

class AppVmSaveNotifPrefs(
    private val prefs: Api.NotifPrefs,
    private val vm: AppVm,
) {
    suspend operator fun invoke() {
        runCatching {
            // Current device UTC offset in minutes.
            val offMin = TimeZone.getDefault()
                .getOffset(System.currentTimeMillis()) / 60000
            Api.putNotifPrefs(prefs, offMin)
        }.onFailure { vm.error = it.message }
    }
}
