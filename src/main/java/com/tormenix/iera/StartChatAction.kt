/*
 * Packages vm.startWith(user) as a reusable no-argument function object.
 */
package com.tormenix.iera

internal class StartChatAction(private val vm: AppVm, private val user: User) : () -> Unit {
        override fun invoke() = vm.startWith(user)
    }
