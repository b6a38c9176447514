package com.tormenix.iera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun pinOk(p: String) = p.length == 4 && p.all(Char::isDigit)

// Full-screen app lock shown on open while prefs.appLock is on and a PIN is set.
@Composable
fun PinLockScreen(vm: AppVm) {
    var pin by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Filled.Lock, null, Modifier.size(48.dp), tint = accent)
        Spacer(Modifier.height(14.dp))
        Text(Str.t("iera_is_locked"), color = fg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))
        FormField(null, null) {
            PlainTextField(pin, { pin = it.filter(Char::isDigit).take(4); msg = null }, Str.t("4_digit_pin"),
                numeric = true, modifier = Modifier.fillMaxWidth(), password = true)
        }
        InlineError(msg)
        Spacer(Modifier.height(16.dp))
        PrimaryPillButton(Str.t("unlock"), accent) {
            when {
                !pinOk(pin) -> msg = Str.t("pin_must_be_exactly_4_digits")
                vm.verifyPin(pin) -> vm.appUnlocked = true
                else -> { msg = Str.t("wrong_pin"); pin = "" }
            }
        }
    }
}

// PIN prompt over any screen: verify mode unlocks a locked chat, setup mode sets a new PIN.
@Composable
fun PinAskDialog(vm: AppVm, ask: PinAsk) {
    var pin by remember(ask) { mutableStateOf("") }
    var pin2 by remember(ask) { mutableStateOf("") }
    var msg by remember(ask) { mutableStateOf<String?>(null) }
    val ok: () -> Unit = {
        when {
            !pinOk(pin) -> msg = Str.t("pin_must_be_exactly_4_digits")
            ask.setup && pin != pin2 -> msg = Str.t("pins_do_not_match")
            ask.setup -> { vm.setPin(pin); vm.pinAsk = null; ask.onOk() }
            // Cleared before onOk, which re-enters openWith.
            vm.verifyPin(pin) -> { vm.pinAsk = null; ask.onOk() }
            else -> { msg = Str.t("wrong_pin"); pin = "" }
        }
    }
    AlertDialog(
        onDismissRequest = { vm.pinAsk = null },
        title = { Text(Str.t(if (ask.setup) "set_a_4_digit_pin" else "this_chat_is_locked")) },
        text = {
            Column {
                FormField(null, null) {
                    PlainTextField(pin, { pin = it.filter(Char::isDigit).take(4); msg = null }, Str.t("4_digit_pin"),
                        numeric = true, modifier = Modifier.fillMaxWidth(), password = true)
                }
                if (ask.setup) {
                    Spacer(Modifier.height(10.dp))
                    FormField(null, null) {
                        PlainTextField(pin2, { pin2 = it.filter(Char::isDigit).take(4); msg = null }, Str.t("repeat_pin"),
                            numeric = true, modifier = Modifier.fillMaxWidth(), password = true)
                    }
                }
                InlineError(msg)
            }
        },
        confirmButton = { TextButton(onClick = ok) { Text(Str.t(if (ask.setup) "set_pin" else "unlock_chat"), color = accent) } },
        dismissButton = { TextButton(onClick = { vm.pinAsk = null }) { Text(Str.t("cancel"), color = muted) } },
    )
}
