/*
 * Clears the showArchived flag, then opens this conversation's chat.
 */
package com.tormenix.iera

internal class ArchivedOpenChatAction(
    private val vm: AppVm,
    private val conv: Conv,
) : () -> Unit {
    override fun invoke() {
        vm.showArchived = false
        vm.openChat(conv)
    }
}
