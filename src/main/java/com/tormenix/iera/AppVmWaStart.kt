/*
 * Saves nonce, wa_url and phone from Api.waStart and sets tgStep to 1; loading resets in finally.
 */
package com.tormenix.iera

internal suspend fun AppVm.waStart(ph: String) {
    try {
        val r = Api.waStart(ph)
        tgNonce = r.getString("nonce"); tgUrl = r.getString("wa_url"); tgPhone = ph; tgVia = "wa"; tgStep = 1
    } catch (e: ApiError) { error = e.message }
    finally { loading = false }
}
