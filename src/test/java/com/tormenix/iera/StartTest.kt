/*
 * Checks what the app restores at launch from prefs: a valid saved session opens straight onto its
 * chats, an unknown token sends the user back to sign-in with the token cleared, and saved
 * language and theme choices are applied before the first screen.
 */
package com.tormenix.iera

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Build, start, resources: the saved session, its refusal, and the language and theme kept in prefs. */
class StartTest : Harness() {
    /**
     * Resets Str.lang, which the language test sets to Arabic.
     */
    @After fun english() { Str.lang = "en" }

    @Test fun savedSessionIsRestored() {
        val me = peer("Sam")
        val friend = peer("Restored Friend")
        friend.send(friend.dm(me), "hello from before")
        launch(me)
        waitFor("Restored Friend")
        waitFor("hello from before", sub = true)
        assertEquals(me.id, vm().me!!.id)
    }

    @Test fun unauthorizedSessionLogsOut() {
        val me = peer("Stale")
        // The token is unknown to ChatServer while the cached user is real, so the app must drop
        // both and show sign-in.
        prefs.token = "no-such-session"
        prefs.userJson = me.user.toString()
        launch()
        waitFor(t("continue_with_telegram"))
        assertNull(vm().me)
        assertNull(prefs.token)
    }

    @Test fun languageAndThemeRestoredFromPrefs() {
        val me = peer("Styled")
        prefs.lang = "ar"
        val saved = listOf("th_mode" to "light", "th_theme" to "royal", "th_acc" to "green",
            "th_bub" to "sharp", "th_icon" to "squircle", "th_anim" to "calm")
        // The prefs are written before launch, so launch must read them back.
        saved.forEach { (k, v) -> prefs.ps(k, v) }
        launch(me)
        assertTrue(Str.isArabic)
        waitFor(t("messages"))
        assertEquals(saved.map { it.second }, listOf(Th.mode, Th.theme, Th.acc, Th.bubble, Th.icon, Th.anim))
        // The saved mode is light, so Th.dark must be false.
        assertFalse(Th.dark)
    }
}
