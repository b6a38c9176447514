package com.tormenix.iera

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Picks the screen to show: auth, PIN lock, overlay screens, the open chat, then the tabbed home.
@Composable
fun Root(vm: AppVm) {
    if (vm.me == null) AuthScreen(vm)
    else if (vm.prefs.appLock && vm.hasPin() && !vm.appUnlocked) PinLockScreen(vm)
    else when {
        // Branches are checked in order, so when several flags are set only the first one's screen
        // and back handler apply.
        vm.showAbout -> { BackHandler { vm.showAbout = false }; AboutScreen(vm) }
        vm.showNewChannel -> { BackHandler { vm.showNewChannel = false }; NewChannelScreen(vm) }
        vm.showNewGroup -> { BackHandler { vm.showNewGroup = false }; NewGroupScreen(vm) }
        vm.showNewChat -> { BackHandler { vm.showNewChat = false }; NewChatScreen(vm) }
        vm.showArchived -> { BackHandler { vm.showArchived = false }; ArchivedScreen(vm) }
        vm.showMarket -> { BackHandler { vm.showMarket = false }; MarketScreen(vm) }
        // Must come before the plain chat branch, since both need an open conversation; swapped,
        // group info would never show.
        vm.openConvId != null && vm.showGroupInfo -> { BackHandler { vm.showGroupInfo = false }; GroupInfoScreen(vm) }
        vm.openConvId != null -> { BackHandler { vm.closeChat() }; ChatScreen(vm) }
        else -> {
            // Back on tab 0 is left to the system; other tabs return to the chat list.
            BackHandler(enabled = vm.tab != 0) { vm.tab = 0 }
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Any tab value other than 1 or 2 shows the chat list.
                    when (vm.tab) {
                        1 -> DiscoverScreen(vm)
                        2 -> SettingsScreen(vm)
                        else -> ChatListScreen(vm)
                    }
                }
                IosTabBar(vm)
            }
        }
    }

    // Dialog asking for the device PIN, shown over whichever screen is active
    vm.pinAsk?.let { PinAskDialog(vm, it) }
}
