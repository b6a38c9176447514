/*
 * Pins a message and sets vm.pinned only if the API call returns; failures set vm.error instead.
 */
package com.tormenix.iera

suspend fun appVmPin(m: Msg, vm: AppVm) {
        runCatching { Api.pinMessage(m.convId, m.id); vm.pinned = m }
            .onFailure { vm.error = (it as? ApiError)?.message ?: Str.t("no_connection_check_your_internet") }
    }
