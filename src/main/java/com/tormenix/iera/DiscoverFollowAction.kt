/*
 * When invoked, follows the captured channel and passes true as followChannel's second argument.
 */
package com.tormenix.iera

internal class DiscoverFollowAction(private val vm: AppVm, private val ch: Api.Channel) : () -> Unit {
    override fun invoke() {
        vm.followChannel(ch, true)
    }
}
