/*
 * Tests the app lock through the Compose UI. Each test launches as a fresh Harness peer and types
 * into the PIN fields. It checks the result on screen, in the view model, and, for the locked
 * chat, through the server's locked-chats endpoint. Both tests rely on launch() having run before
 * vm() is read.
 */
package com.tormenix.iera

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** App lock: the PIN asked on open, a PIN set and confirmed, a locked chat opened with it, wrong PINs refused.
 *  No wider than 320dp: a text field in a dialog never idles on a wider Robolectric screen (robolectric#8460). */
class AppLockTest : Harness() {
    @Test fun pinAskedOnOpenRefusesWrongPin() {
        val me = peer("Locked")
        launch(me)
        // The PIN and lock flag are set while the app is running, and then it is closed and
        // relaunched so the next open starts locked.
        vm().setPin("2468")
        prefs.appLock = true
        close()
        launch(me)
        waitFor(t("iera_is_locked"))
        // "12" is only two digits, so this attempt fails the length check before any PIN
        // comparison.
        waitFor(t("4_digit_pin")).performTextInput("12")
        tap(t("unlock"))
        waitFor(t("pin_must_be_exactly_4_digits"))
        // Replacing instead of appending clears the leftover "12"; index 0 is the lock screen's
        // PIN field.
        ui.onAllNodes(hasSetTextAction())[0].performTextReplacement("1357")
        tap(t("unlock"))
        waitFor(t("wrong_pin"))
        // performTextInput appends, so this step only passes if the field was emptied after the
        // wrong PIN.
        waitFor(t("4_digit_pin")).performTextInput("2468")
        tap(t("unlock"))
        waitFor(t("messages"))
    }

    @Test fun setPinLocksChatThenPinOpensIt() {
        val me = peer("Keeper")
        val pal = peer("Secret Pal")
        val conv = pal.dm(me)
        pal.send(conv, "psst")
        launch(me)
        tap("Secret Pal")
        tap(t("options"))
        tap(t("lock_chat"))
        waitFor(t("set_a_4_digit_pin"))
        waitFor(t("4_digit_pin")).performTextInput("1111")
        waitFor(t("repeat_pin")).performTextInput("2222")
        tap(t("set_pin"))
        waitFor(t("pins_do_not_match"))
        // Inside the dialog, the second text field is the repeat field; overwriting it makes both
        // entries 1111.
        ui.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[1].performTextReplacement("1111")
        tap(t("set_pin"))
        // Waits for both the server's list and the view model's set, since each updates on its own
        // schedule.
        waitUntil { me.call("GET", "/api/locked-chats").getJSONArray("locked").optString(0) == conv && conv in vm().lockedChats }
        tap(t("x_back"))
        tap("Secret Pal")
        waitFor(t("unlock_chat"))
        // The PIN prompt shows while the chat is still not open.
        assertNull(vm().openConvId)
        waitFor(t("4_digit_pin")).performTextInput("1234")
        tap(t("unlock_chat"))
        waitFor(t("wrong_pin"))
        waitFor(t("4_digit_pin")).performTextInput("1111")
        tap(t("unlock_chat"))
        waitUntil { vm().openConvId == conv }
        // The pending PIN request is cleared once the chat opens.
        assertEquals(null, vm().pinAsk)
    }
}
