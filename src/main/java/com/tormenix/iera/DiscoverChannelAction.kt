/*
 * When invoked, follows the captured channel through vm.followChannel with that method's default
 * arguments.
 */
package com.tormenix.iera

internal class DiscoverChannelAction(private val vm: AppVm, private val ch: Api.Channel) : () -> Unit {
    override fun invoke() {
        vm.followChannel(ch)
    }
}
