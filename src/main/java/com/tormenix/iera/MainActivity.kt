/*
 * Builds a Compose UI that reads and writes a single shared AppVm, and Root picks what to draw
 * from the vm's fields. The order is sign-in first, then the PIN lock, then a fixed ranking of
 * overlay flags, then the open conversation, and finally the tabbed home. Each back handler clears
 * the flag that opened its screen, so the next composition falls through to the screen below. The
 * activity also copies vm.flagSecure onto the window and sets up notification channels. It
 * receives screenshot reports only between onStart and onStop.
 */
package com.tormenix.iera

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier

// Picks the screen to show: auth, PIN lock, overlay screens, the open chat, then the tabbed home.
@Composable
fun Root(vm: AppVm) {
    if (vm.me == null) AuthScreen(vm)
    else if (vm.prefs.appLock && vm.hasPin() && !vm.appUnlocked) PinLockScreen(vm)
    else when {
        // Branch order sets priority. With showAbout and showMarket both true, About shows, and
        // its back press clears only showAbout, so Market appears next.
        vm.showAbout -> { BackHandler { vm.showAbout = false }; AboutScreen(vm) }
        vm.showNewChannel -> { BackHandler { vm.showNewChannel = false }; NewChannelScreen(vm) }
        vm.showNewGroup -> { BackHandler { vm.showNewGroup = false }; NewGroupScreen(vm) }
        vm.showNewChat -> { BackHandler { vm.showNewChat = false }; NewChatScreen(vm) }
        vm.showArchived -> { BackHandler { vm.showArchived = false }; ArchivedScreen(vm) }
        vm.showMarket -> { BackHandler { vm.showMarket = false }; MarketScreen(vm) }
        // Group info needs an open conversation: with openConvId null, showGroupInfo is ignored
        // and the home is shown.
        vm.openConvId != null && vm.showGroupInfo -> { BackHandler { vm.showGroupInfo = false }; GroupInfoScreen(vm) }
        vm.openConvId != null -> { BackHandler { vm.closeChat() }; ChatScreen(vm) }
        else -> {
            // Disabled on tab 0, so back there goes to the system instead of being consumed.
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

class MainActivity : ComponentActivity() {
    private val vm: AppVm by viewModels()
    // Android 14+ reports screenshots; none arrive while FLAG_SECURE is set (a locked chat is open).
    private val screenCapture by lazy { Activity.ScreenCaptureCallback { vm.onScreenshot() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        ensureNotifChannels(this)
        // Asked on every onCreate from API 33 on, with request code 0.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        setContent {
            Th.sysDark = isSystemInDarkTheme()
            // Restarts whenever flagSecure changes, so the window flag follows the vm's value.
            LaunchedEffect(vm.flagSecure) {
                if (vm.flagSecure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            MaterialTheme(colorScheme = if (Th.dark) darkColorScheme() else lightColorScheme()) {
                // Texts that set no colour of their own take the theme's foreground.
                CompositionLocalProvider(LocalContentColor provides fg) {
                    Box(Modifier.fillMaxSize().background(ink).safeDrawingPadding()) {
                        // Str is not Compose state: a language change recomposes everything from here.
                        key(vm.langLocal) { Root(vm) }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered only while the activity is started; onStop removes it before calling super.
        if (Build.VERSION.SDK_INT >= 34) registerScreenCaptureCallback(mainExecutor, screenCapture)
    }

    override fun onStop() {
        if (Build.VERSION.SDK_INT >= 34) unregisterScreenCaptureCallback(screenCapture)
        super.onStop()
    }
}
