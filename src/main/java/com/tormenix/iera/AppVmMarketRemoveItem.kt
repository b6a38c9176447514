/*
 * Removes the item through Api.marketRemove, then reloads the market. On failure it stores the
 * exception message in error.
 */
package com.tormenix.iera

suspend fun AppVm.marketRemoveItem(id: String) {
    runCatching { Api.marketRemove(id) }
        .onSuccess { loadMarket() }
        .onFailure { error = it.message }
}
