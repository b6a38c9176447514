/*
 * Opens a conversation with the seller. On success it hides the market and passes both parts of
 * the returned pair to openWith. On failure it stores the exception message in error, which may be
 * null.
 */
package com.tormenix.iera

suspend fun AppVm.marketChat(sellerId: String) {
    runCatching { Api.openConv(sellerId) }
        .onSuccess { c ->
            showMarket = false
            openWith(c.first, c.second)
        }
        .onFailure { error = it.message }
}
