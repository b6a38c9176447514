/*
 * Callback that closes the menu by setting the shared cMenu flag to false.
 */
package com.tormenix.iera

import androidx.compose.runtime.MutableState

internal class ArchivedMenuCloseAction(
    private val cMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cMenu.value = false
    }
}
