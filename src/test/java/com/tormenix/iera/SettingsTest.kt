/*
 * Tests each Settings page by tapping through the UI and then checking the result in two places:
 * on the server through the signed-in Peer (me.call or get) and on the device through prefs and
 * vm(). Most tests start with open, which creates `me`, launches the app and taps Settings and
 * then the named pages; tests that need server data first create `me` themselves and launch
 * afterwards. go, type and pins each pick the first match (or the i-th dialog field), so the
 * wording of the texts decides which node is hit. signIn uses the auth API directly to add
 * sessions or accounts the UI never sees.
 */
package com.tormenix.iera

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ChatServer
import java.io.File

/** Settings and About: each page driven from the Settings tab against the stand-in. */
class SettingsTest : Harness() {
    /**
     * Assigned by open or at the top of a test before launch; get reads through it, so calling get
     * before assignment throws.
     */
    lateinit var me: Peer

    /**
     * Str.lang is global, so a test that leaves Arabic active is reset to English here before the
     * next test starts.
     */
    @After fun english() { Str.lang = "en" }

    /** Signs a new account in, then taps the Settings tab and the given pages (Str keys). */
    fun open(vararg pages: String) {
        // The pages are tapped in order after the Settings tab, e.g. open("account",
        // "delete_my_account") opens Account and then its delete entry.
        me = peer("Mona"); launch(me)
        (listOf("settings") + pages).forEach { go(t(it)) }
    }

    /** Taps the first clickable node with this text or description, scrolled into view. */
    fun go(text: String, m: SemanticsMatcher = hasClickAction()) {
        // Waiting first matters because [0] on an empty match list throws instead of waiting.
        waitFor(text)
        // Matching the content description as well as the text lets icon-only buttons be tapped by
        // their label.
        ui.onAllNodes((hasText(text) or hasContentDescription(text)) and m)[0]
            .apply { runCatching { performScrollTo() } }.performClick()
        idle()
    }

    /** Replaces the text of the field with this placeholder, or inside the FormField with this hint. */
    fun type(hint: String, v: String) = ui.onAllNodes(hasSetTextAction() and (hasText(hint) or hasAnyAncestor(hasContentDescription(hint))))[0]
        .run { performTextClearance(); performTextInput(v); idle() }

    /** Fills the PIN dialog's fields in order. */
    fun pins(vararg p: String) = p.forEachIndexed { i, v ->
        ui.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i].run { performTextClearance(); performTextInput(v) }
    }

    /**
     * Reads the object under key from a GET made as `me`, e.g. get("/api/me", "user").
     */
    fun get(path: String, key: String): JSONObject = me.call("GET", path).getJSONObject(key)

    /** Signs [phone] in with the code the stand-in sent; a new number also gets a signup token. */
    fun signIn(phone: String): JSONObject {
        // The start call returns a nonce; ChatServer issues a code for it, which verify then
        // needs.
        val nonce = Harness.http("POST", "/api/auth/tg/start", JSONObject().put("phone", phone), null).getString("nonce")
        // The nonce is put back into the verify reply because /api/auth/tg/complete needs it
        // together with signup_token when the number is new.
        return Harness.http("POST", "/api/auth/tg/verify", JSONObject().put("nonce", nonce)
            .put("code", ChatServer.lastCode(phone)), null).put("nonce", nonce)
    }

    @Test fun profileSavesNameUsernameBioLinksAndAvatar() {
        // The display name is saved with its own Save button before the other fields are saved
        // with Save profile.
        open("profile")
        type(t("display_name"), "Mona Lisa")
        go(t("save"))
        // The username is built from the last seven digits of this account's number, so it varies
        // with the number.
        val user = "m" + me.phone.takeLast(7)
        type(t("username"), user); type(t("bio"), "Painter"); type(t("instagram"), "mona.ig")
        go(t("save_profile"))
        waitFor(t("profile_saved"))
        go(t("add_profile_photo")); answerPick(pngUri())
        // The avatar uploads asynchronously, so the test waits until the app holds its URL before
        // comparing it with the server's avatar_url.
        waitUntil { vm().me?.avatar != null }
        val u = get("/api/me", "user")
        assertEquals(listOf("Mona Lisa", user, "Painter", "mona.ig"),
            listOf(u.getString("display_name"), u.getString("username"), u.getString("bio"), u.getJSONObject("links").getString("instagram")))
        assertEquals(vm().me!!.avatar, u.getString("avatar_url"))
    }

    @Test fun accountShowsDetailsAndInvitesAndChangesNumber() {
        me = peer("Mona")
        val user = "a" + me.phone.takeLast(7)
        me.call("PATCH", "/api/me", JSONObject().put("username", user))
        val ph = newPhone()
        val v = signIn(ph)
        // Completing the invitee's sign-up with ref set to Mona's username is what makes the
        // invite count on her Account page read 1.
        Harness.http("POST", "/api/auth/tg/complete", JSONObject().put("nonce", v.getString("nonce"))
            .put("signup_token", v.getString("signup_token")).put("display_name", "Invited").put("ref", user), null)
        launch(me); go(t("settings")); go(t("account"))
        // Read fresh on every call, so after the change it returns the newly masked number.
        fun masked() = get("/api/me/account", "account").getString("phone_masked")
        waitFor("@$user"); waitFor(masked()); waitFor(ChatServer.base + "/invite/" + user)
        waitFor(t("friends_who_joined_from_your_link"), sub = true); waitFor("1")
        go(t("copy_invite_link")); waitFor(t("invite_link_copied"))
        // A wrong code is refused and the change stays open for another try.
        val next = newPhone()
        type(t("new_phone_number"), next); go(t("send_code"))
        waitFor(t("verify_and_change_number"))
        val code = ChatServer.lastCode(next)!!
        // The wrong code is chosen to differ from the real one: 111111 if the real code happens to
        // be 000000, otherwise 000000.
        type(t("2_enter_the_6_digit_code"), if (code == "000000") "111111" else "000000")
        go(t("verify_and_change_number"))
        waitUntil { vm().error != null }
        // After the refusal an error is set and phoneChg is still non-null, so the same change can
        // be retried with the right code.
        assertTrue(vm().phoneChg != null)
        type(t("2_enter_the_6_digit_code"), code); go(t("verify_and_change_number"))
        waitFor(t("phone_number_updated"))
        // The masked number must end in the new number's last four digits.
        assertTrue(masked().endsWith(next.takeLast(4)))
        waitFor(masked())
    }

    @Test fun downloadMyDataSavesTheExport() {
        open("account")
        // "+2012" is too short, so the validation message must appear; the export is then
        // requested from the same page.
        type(t("new_phone_number"), "+2012"); go(t("send_code")); waitFor("Enter a valid phone number")
        go(t("download_my_data"))
        waitFor(t("saved_to_your_downloads_folder_as_iera_my_da"))
    }

    @Test fun deleteAccountNeedsDeleteTypedThenSignsOut() {
        open("account", "delete_my_account")
        waitFor(t("delete_your_account"))
        // The dialog's Delete stays disabled until DELETE is typed.
        ui.onNode(hasText(t("delete")) and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        type(t("delete_my_account"), "DELETE")
        // The dialog matcher makes sure the Delete button inside the dialog is tapped.
        go(t("delete"), hasAnyAncestor(isDialog()))
        waitFor(t("phone_number"))
        // Once the account is deleted, the old token must be refused.
        assertTrue(runCatching { me.call("GET", "/api/me") }.isFailure)
    }

    @Test fun privacyChoicesAreSaved() {
        open("privacy")
        go(t("x_nobody"))
        go(t("read_receipts"))
        // The choices are saved asynchronously, so the test polls until the server holds
        // last_seen_aud "nobody" and read_receipts 0.
        waitUntil { get("/api/privacy", "privacy").let { it.getString("last_seen_aud") == "nobody" && it.getInt("read_receipts") == 0 } }
    }

    @Test fun blockedUserIsUnblocked() {
        val bob = peer("Blocked Bob")
        me = peer("Mona")
        // The block is created through the API before launch, so the privacy page must list Bob
        // when it opens.
        me.call("PUT", "/api/blocks", JSONObject().put("blocked_id", bob.id))
        launch(me); go(t("settings")); go(t("privacy"))
        waitFor("Blocked Bob")
        go(t("unblock"))
        waitFor(t("no_blocked_users"))
        assertEquals(0, me.call("GET", "/api/blocks").getJSONArray("blocked").length())
    }

    @Test fun appLockOnChangePinOff() {
        open("privacy")
        go(t("app_lock_pin_on_open"))
        pins("1234", "1234"); go(t("set_pin"), hasAnyAncestor(isDialog()))
        waitFor(t("app_lock_on"))
        // Turning the lock on must set both the pref and a stored PIN.
        assertTrue(prefs.appLock && vm().hasPin())
        // Opened again, the app asks for the PIN.
        close(); launch()
        waitFor(t("iera_is_locked"))
        type(t("4_digit_pin"), "1234"); go(t("unlock"))
        go(t("settings")); go(t("privacy")); go(t("change_pin"))
        pins("5678", "5678"); go(t("set_pin"), hasAnyAncestor(isDialog()))
        waitFor(t("pin_changed"))
        assertTrue(vm().verifyPin("5678"))
        // Tapping the toggle again turns the lock off.
        go(t("app_lock_pin_on_open"))
        assertFalse(prefs.appLock)
    }

    @Test fun linkedDevicesLogOutOneThenAllOthers() {
        open()
        // Signing the same phone in twice through the API adds two sessions, so there are three in
        // total with the app's own.
        val other = List(2) { signIn(me.phone).getString("token") }
        go(t("linked_devices"))
        waitFor(t("this_device"), sub = true)
        // The first Log out button ends one of the other sessions, so the count drops from three
        // to two while the app stays signed in.
        go(t("log_out"))
        waitFor(t("device_logged_out"))
        fun count() = me.call("GET", "/api/me/sessions").getJSONArray("sessions").length()
        assertEquals(2, count())
        go(t("log_out_other_sessions"))
        // Only one other session is left, so the message reports 1 and the count falls to 1.
        waitFor(t("logged_out_n_devices", "n" to "1"))
        assertEquals(1, count())
        // Both API tokens must now be refused, whichever of them was ended first.
        assertTrue(other.all { tk -> runCatching { Harness.http("GET", "/api/me", null, tk) }.isFailure })
        go(t("log_out_other_sessions"))
        // A second tap finds no other sessions and says so.
        waitFor(t("no_other_devices"))
    }

    @Test fun starredMessagesListAndUnstar() {
        val bob = peer("Bob")
        me = peer("Mona")
        val m = bob.send(bob.dm(me), "Keep this one")
        // Bob's DM is starred through the API so the starred list has one entry at launch.
        me.call("POST", "/api/messages/${m.getString("id")}/star")
        launch(me); go(t("settings")); go(t("starred_messages"))
        waitFor("Keep this one", sub = true)
        go(t("unstar"))
        waitFor(t("no_starred_messages_yet_long_press_a_message"))
        assertEquals(0, me.call("GET", "/api/starred").getJSONArray("starred").length())
    }

    @Test fun notificationPrefsAndQuietHours() {
        open("notifications")
        go(t("show_message_preview"))
        go(t("x_loud"))
        // 25:00 is not a valid time, so the quiet-hours format message must appear and nothing is
        // saved.
        type(t("from_22_00"), "25:00"); go(t("save"))
        waitFor(t("quiet_hours_must_look_like_22_00"))
        type(t("from_22_00"), "22:00"); type(t("to_08_00"), "07:30"); go(t("save"))
        // Saving is asynchronous, so the test waits for quiet_end before checking the preview,
        // sound and start values.
        waitUntil { get("/api/notifications/prefs", "prefs").optString("quiet_end") == "07:30" }
        val p = get("/api/notifications/prefs", "prefs")
        assertEquals(listOf(false, "loud", "22:00"), listOf(p.getBoolean("preview"), p.getString("sound"), p.getString("quiet_start")))
    }

    @Test fun appearanceChoicesWallpaperAndSounds() {
        open("appearance")
        // Each choice is tapped once; Message sounds is a toggle, and prefs.sounds is expected to
        // be false afterwards.
        listOf("x_light", "x_royal", "x_sharp", "x_squircle", "x_calm", "message_sounds").forEach { go(t(it)) }
        // The accent swatch has no text, so it is found by its test tag.
        ui.onNode(hasTestTag("acc_blue")).performClick(); idle()
        assertEquals(listOf("light", "royal", "blue", "sharp", "squircle", "calm"), listOf(Th.mode, Th.theme, Th.acc, Th.bubble, Th.icon, Th.anim))
        // The same six values must be live and stored under th_* keys in prefs, with the bubble
        // under th_bub.
        assertEquals(listOf("light", "royal", "blue", "sharp", "squircle", "calm"),
            listOf("mode", "theme", "acc", "bub", "icon", "anim").map { prefs.gs("th_$it", "") })
        assertFalse(prefs.sounds)
        go(t("chat_background")); go(t("x_midnight"))
        assertEquals("midnight", prefs.bg)
        go(t("choose_from_gallery")); answerPick(pngUri())
        waitUntil { vm().bg == "custom" }
        // The picked image is written to bgFile, which must not be empty.
        assertTrue(File(prefs.bgFile!!).length() > 0)
    }

    @Test fun languageSwitchesToArabicAndBack() {
        open("language")
        // The Arabic entry is tapped by its literal label.
        go("العربية")
        waitUntil { Str.lang == "ar" }
        waitFor(t("settings"))
        // The choice must reach the server as the user's lang, not only Str.lang.
        waitUntil { get("/api/me", "user").getString("lang") == "ar" }
        go(t("language")); go(t("x_english"))
        // Switching back must update both Str.lang and the stored pref.
        waitUntil { Str.lang == "en" && prefs.lang == "en" }
        waitFor(t("settings"))
    }

    @Test fun helpPagesPremiumInterestAndSupport() {
        open("help_about")
        // Each pair is a page and a text that must show on it; Back returns to Help & About before
        // the next page.
        listOf("x_faq" to "how_do_i_log_in", "quick_tour" to "make_it_yours", "what_s_new" to "x_polls",
            "terms_and_privacy" to "terms_body").forEach { (p, k) -> go(t(p)); waitFor(t(k)); go(t("x_back")) }
        waitFor(t("contact_support")); waitFor(t("chat_with_iera_support_in_the_app_or_on_tele"))
        go(t("i_m_interested"))
        waitFor(t("thanks_we_noted_your_interest"))
        // The interest must be recorded on the server, not only shown.
        assertTrue(me.call("GET", "/api/premium/interest").getBoolean("interested"))
        // Opened again, the card starts from what the server recorded.
        go(t("x_back")); go(t("help_about"))
        // Reopening shows the thanks text again, which comes from what the server recorded.
        waitFor(t("thanks_we_noted_your_interest"))
    }

    @Test fun aboutShowsVersionAndDeveloper() {
        open("help_about", "about")
        // The version text is built from BuildConfig.VERSION_NAME.
        waitFor(t("version_n", "version" to BuildConfig.VERSION_NAME)); waitFor(t("dev_about_title"))
        go(t("x_back"))
        // Back must clear showAbout.
        assertFalse(vm().showAbout)
    }
}
