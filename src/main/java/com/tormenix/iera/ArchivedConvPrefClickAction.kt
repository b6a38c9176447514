/*
 * Click handler that marks the conversation as not archived through the view model, then clears
 * the cMenu flag.
 */
package com.tormenix.iera

import androidx.compose.runtime.MutableState

internal class ArchivedConvPrefClickAction(
    private val vm: AppVm,
    private val conv: Conv,
    private val cMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vm.convPref(conv.id, archived = false)
        cMenu.value = false
    }
}
