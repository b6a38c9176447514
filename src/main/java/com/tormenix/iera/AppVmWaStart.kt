package com.tormenix.iera

internal suspend fun AppVm.waStart(ph: String) {
    try {
        val r = Api.waStart(ph)
        // Reuses the Tg* state tagged via "wa"; finally always clears loading, even on error.
        setTgNonce(r.getString("nonce")); setTgUrl(r.getString("wa_url")); setTgPhone(ph); setTgVia("wa"); setTgStep(1)
    } catch (e: ApiError) { setError(e.message) }
    finally { setLoading(false) }
}
