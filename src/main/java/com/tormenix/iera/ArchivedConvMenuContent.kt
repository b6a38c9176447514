package com.tormenix.iera

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Menu item that unarchives the conversation and closes the menu when clicked.
 */
internal class ArchivedConvMenuContent(
    private val vm: AppVm,
    private val conv: Conv,
    private val cMenu: MutableState<Boolean>,
    private val text: @Composable () -> Unit,
) {
    @Composable
    fun Content() {
        // The click handler is only rebuilt when the view model or conversation changes
        val onClick = remember(vm, conv) { ArchivedConvPrefClickAction(vm, conv, cMenu) }
        // The item's label is whatever composable the caller passes in.
        DropdownMenuItem(
            text = text,
            onClick = onClick,
        )
    }
}
