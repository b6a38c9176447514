/*
 * Closes the skin-tone sheet by setting the shared tone-menu state to null.
 */
package com.tormenix.iera

import androidx.compose.runtime.MutableState

/** Dismiss the skin-tone sheet. */
private class CloseToneMenu(private val toneMenu: MutableState<Emoji?>) : () -> Unit {
    override fun invoke() {
        setToneMenu(toneMenu, null)
    }
}
