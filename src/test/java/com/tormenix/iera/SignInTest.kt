/*
 * Covers sign-in and sign-up by phone: each test launches the app signed out, types the number
 * without its +20 prefix, takes the code ChatServer issued from lastCode and checks the resulting
 * user in vm() and prefs. Error paths check tgStep, which is 0 on the phone step and 1 on the code
 * step, and whether ChatServer created an account. logOut checks that the push token registered on
 * the server is removed again.
 */
package com.tormenix.iera

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import standin.ChatServer

/** Sign-in by phone through the Telegram bot or WhatsApp code, sign-up with an inviter, its error paths, log out. */
class SignInTest : Harness() {
    /**
     * The phone field takes only the digits after +20, e.g. "+201012345678" becomes "1012345678".
     */
    private fun local(phone: String) = phone.removePrefix("+20")

    private fun enterPhone(phone: String, button: String = "continue_with_telegram") {
        waitFor(t("phone_number")).performTextInput(local(phone))
        tap(t(button))
    }

    private fun enterCode(code: String) {
        waitFor(t("code")).performTextInput(code)
        tap(t("verify"))
    }

    @Test fun existingNumberSignsIn() {
        val p = peer("Returning")
        launch()
        enterPhone(p.phone)
        // The code screen must name the number the code was sent to.
        waitFor(t("code_arrives_for", "phone" to p.phone))
        enterCode(ChatServer.lastCode(p.phone)!!)
        waitFor(t("messages"))
        assertEquals(p.id, vm().me!!.id)
        assertNotNull(prefs.token)
    }

    @Test fun newNumberPicksNameAndInviter() {
        val inviter = peer("Inviter")
        // The inviter's handle comes from their number, so it changes with each new account.
        val handle = "inv" + local(inviter.phone)
        inviter.call("PATCH", "/api/me", JSONObject().put("username", handle))
        launch()
        val phone = newPhone()
        enterPhone(phone)
        waitFor(t("code_arrives_for", "phone" to phone))
        enterCode(ChatServer.lastCode(phone)!!)
        waitFor(t("your_name")).performTextInput("Newcomer")
        // The handle is typed with its "@", and the inviter's invite_count must then be 1.
        waitFor(t("invited_by_username_optional")).performTextInput("@$handle")
        tap(t("create_account"))
        waitFor(t("messages"))
        assertEquals(ChatServer.userIdByPhone(phone), vm().me!!.id)
        assertEquals("Newcomer", vm().me!!.name)
        assertEquals(1, inviter.call("GET", "/api/me/account").getJSONObject("account").getInt("invite_count"))
    }

    @Test fun whatsAppCodeSignsIn() {
        val p = peer("Wa User")
        launch()
        enterPhone(p.phone, "continue_with_whatsapp")
        waitFor(t("check_whatsapp"))
        enterCode(ChatServer.lastCode(p.phone)!!)
        waitFor(t("messages"))
        assertEquals(p.id, vm().me!!.id)
    }

    @Test fun shortNumberRefusedAndDifferentNumberGoesBack() {
        launch()
        waitFor(t("phone_number")).performTextInput("12345")
        tap(t("continue_with_telegram"))
        waitFor(t("enter_your_phone_number"))
        // Five digits are refused before any code is sent, so tgStep stays 0.
        assertEquals(0, vm().tgStep)
        val first = newPhone()
        // The field is found by its current text and replaced, then sent; "use a different number"
        // goes back to the phone step, where the second number replaces the first.
        node("12345").performTextReplacement(local(first))
        tap(t("continue_with_telegram"))
        tap(t("use_a_different_number"))
        val second = newPhone()
        node(local(first)).performTextReplacement(local(second))
        tap(t("continue_with_telegram"))
        waitFor(t("code_arrives_for", "phone" to second))
        // tgPhone must hold the second number, not the first.
        assertEquals(second, vm().tgPhone)
    }

    @Test fun wrongCodesEndInTooManyAndGoBack() {
        val phone = newPhone()
        launch()
        enterPhone(phone)
        // The wrong code is chosen to differ from the issued one.
        val wrong = if (ChatServer.lastCode(phone) == "000000") "111111" else "000000"
        waitFor(t("code")).performTextInput(wrong)
        // Four wrong tries, each waiting until loading ends, leave the code step open with an
        // error; ChatServer allows five tries per nonce.
        repeat(4) { tap(t("verify")); waitUntil { !vm().loading } }
        assertEquals(1, vm().tgStep)
        assertNotNull(vm().error)
        // The fifth wrong try uses up the nonce, so the app goes back to the phone step and no
        // account exists for the number.
        tap(t("verify"))
        waitFor(t("continue_with_telegram"))
        assertEquals(0, vm().tgStep)
        assertNull(ChatServer.userIdByPhone(phone))
    }

    @Test fun logOut() {
        val p = peer("Leaving")
        launch(p)
        // The device's push token must be registered before logging out so its removal can be
        // checked afterwards.
        waitUntil { ChatServer.pushTokens(p.id).isNotEmpty() }
        tap(t("settings"))
        waitFor(t("log_out")).performScrollTo().performClick()
        waitFor(t("continue_with_telegram"))
        // Logging out clears the saved token and the user, and the server drops the push token.
        assertNull(prefs.token)
        assertNull(vm().me)
        waitUntil { ChatServer.pushTokens(p.id).isEmpty() }
    }
}
