/*
 * Private callback that follows the captured channel through vm.followChannel when invoked.
 */
package com.tormenix.iera

private class DiscoverChannelActionAlt(private val vm: AppVm, private val ch: Api.Channel) : () -> Unit {
    override fun invoke() {
        vm.followChannel(ch)
    }
}
