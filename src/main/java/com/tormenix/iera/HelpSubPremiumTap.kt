package com.tormenix.iera

import androidx.compose.runtime.MutableState

/** Sends the premium tap, then flags [done]; any failure is swallowed
 *  and leaves [done] unchanged. */
internal suspend fun helpSubPremiumTap(done: MutableState<Boolean>) {
    // done becomes true only when premiumTap returns without throwing.
    runCatching { Api.premiumTap(); done.value = true }
}
