/*
 * Callback that opens the menu by setting the shared cMenu flag to true.
 */
package com.tormenix.iera

import androidx.compose.runtime.MutableState

internal class ArchivedMenuOpenAction(
    private val cMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cMenu.value = true
    }
}
