/*
 * Drives the app through its first run against ChatServer: it prints the opening screen, then
 * signs up a new number by typing the local digits, the code ChatServer issued and a name, and
 * prints the screen again once Messages appears.
 */
package com.tormenix.iera

import androidx.compose.ui.test.performTextInput
import org.junit.Test
import standin.ChatServer

/** The README's start: the stand-in, MainActivity against it, a sign-up through the screens, printed. */
class RunApp : Harness() {
    @Test fun start() {
        launch()
        println("== stand-in at ${ChatServer.base}; the app shows:\n" + screen())
        val phone = newPhone()
        waitFor(t("phone_number")).performTextInput(phone.removePrefix("+20"))
        tap(t("continue_with_telegram"))
        // lastCode gives the code ChatServer last issued for this number; the !! fails the run if
        // none was issued.
        waitFor(t("code")).performTextInput(ChatServer.lastCode(phone)!!)
        tap(t("verify"))
        waitFor(t("your_name")).performTextInput("Demo")
        tap(t("create_account"))
        waitFor(t("messages"))
        println("== signed in as Demo ($phone); the app shows:\n" + screen())
    }
}
