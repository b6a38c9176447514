/*
 * Calls Api.marketSold for the item, then reloads the market. On failure it stores the exception
 * message in error.
 */
package com.tormenix.iera

suspend fun AppVm.marketSetSold(id: String) {
    runCatching { Api.marketSold(id) }
        .onSuccess { loadMarket() }
        .onFailure { error = it.message }
}
