/*
 * Covers starting conversations: finding a person by phone, by @username and from the device
 * contacts, the lookup errors, and creating a group or a channel. Each test signs up fresh
 * accounts and launches the app as one of them. It then drives the screens through localized
 * labels and checks the view model's open chat or the server's conversation list. `TestContacts`
 * is registered under the contacts authority, so the app's contacts query reads whatever numbers a
 * test puts in its shared list.
 */
package com.tormenix.iera

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The device's contact book for the test (Robolectric ships no contacts provider): phone numbers only. */
class TestContacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the URI, projection, selection and sort order, and returns a single `Phone.NUMBER`
     * column with one row per stored number.
     */
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(Phone.NUMBER)).apply { numbers.forEach { addRow(arrayOf(it)) } }
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    /**
     * The list lives in the companion, so it is shared by all tests, and each test has to clear it
     * before filling it.
     */
    companion object { val numbers = mutableListOf<String>() }
}

/** New chat (by phone, @username, contacts), new group and new channel. */
class NewChatTest : Harness() {
    /**
     * `hasText` also matches the typed value, so once text is entered the same field can be found
     * by that text instead of its placeholder.
     */
    private fun field(placeholder: String) = ui.onNode(hasSetTextAction() and hasText(placeholder))
    private fun convsOf(p: Peer) = p.call("GET", "/api/conversations").getJSONArray("conversations")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun findByPhoneAndSayHi() {
        val me = peer("Ann"); val bob = peer("Bob")
        launch(me)
        tap(t("new_message"))
        // The phone field takes the national part only. `newPhone` numbers look like "+2010" plus
        // 7 digits, so "10" plus 7 digits is typed here.
        field(t("phone_number")).performTextInput(bob.phone.removePrefix("+20"))
        tap(t("x_search"))
        tap(t("say_hi"))
        waitUntil { vm().openPeer?.id == bob.id }
        assertEquals(bob.dm(me), vm().openConvId)
    }

    @Test fun findByUsernameShowsProfileCard() {
        val me = peer("Ann"); val bob = peer("Bob")
        // Basing the username on the account id keeps it unique across tests sharing the server.
        val name = "b_" + bob.id
        bob.call("PATCH", "/api/me", JSONObject().put("username", name))
        launch(me)
        tap(t("new_message"))
        field(t("find_by_username")).performTextInput("@$name")
        // Typing replaced the placeholder, so the field is found by its new text.
        field("@$name").performImeAction()
        waitFor("@$name")
        tap(t("send_message"))
        waitUntil { vm().openPeer?.id == bob.id }
    }

    @Test fun contactsMatchFindsFriends() {
        val me = peer("Ann"); val bob = peer("Bob")
        // "com.android.contacts" is the `ContactsContract` authority, so the app's contacts
        // queries reach `TestContacts`.
        Robolectric.setupContentProvider(TestContacts::class.java, "com.android.contacts")
        // Saved the local way: the app adds the country code and drops the leading zero.
        TestContacts.numbers.apply { clear(); add("0" + bob.phone.removePrefix("+20")); add("123") }
        // The permission is granted up front, so the app reads contacts without a runtime prompt.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.READ_CONTACTS)
        launch(me)
        tap(t("new_message"))
        tap(t("find_friends_from_my_contacts"))
        waitFor(bob.name)
        tap(t("say_hi"))
        waitUntil { vm().openPeer?.id == bob.id }
    }

    @Test fun newChatErrors() {
        val me = peer("Ann")
        me.call("PATCH", "/api/me", JSONObject().put("username", "a_" + me.id))
        launch(me)
        tap(t("new_message"))
        // Every national part `newPhone` produces starts with "10" and has 9 digits, so this
        // 8-digit number matches no test account.
        field(t("phone_number")).performTextInput("19999999")
        tap(t("x_search"))
        waitFor(t("no_iera_account_with_this_number"))
        field(t("find_by_username")).performTextInput("a_" + me.id)
        field("a_" + me.id).performImeAction()
        waitFor(t("that_is_you"))
    }

    @Test fun newGroupWithAPickedMemberOpens() {
        val me = peer("Ann"); val bob = peer("Bob")
        // Bob's message puts him in Ann's chat list, which is where the group member picker takes
        // him from.
        bob.send(bob.dm(me), "hey")
        launch(me)
        waitFor("hey")
        tap(t("new_message"))
        tap(t("new_group"))
        // Validation runs in order: an empty name is refused first, then a named group with no
        // members.
        tap(t("create_group"))
        waitFor(t("enter_a_group_name"))
        field(t("group_name")).performTextInput("Hikers")
        tap(t("create_group"))
        waitFor(t("add_at_least_one_member"))
        tap(bob.name)
        tap(t("create_group"))
        waitUntil { vm().openGroup?.name == "Hikers" }
        // The server's conversation list for Bob must show him as a member of the new group.
        assertTrue(convsOf(bob).any { it.optJSONObject("group")?.optString("name") == "Hikers" })
    }

    @Test fun newChannelOpensAndATakenHandleIsRefused() {
        val me = peer("Ann")
        val h = "c" + me.id
        launch(me)
        tap(t("new_message"))
        tap(t("new_channel"))
        field(t("channel_name")).performTextInput("Daily $h")
        // The handle is typed with "@", but the lookup below finds it stored as `h` without the
        // "@".
        field(t("handle_letters_numbers")).performTextInput("@$h")
        field(t("description")).performTextInput("News every day")
        tap(t("create_channel"))
        waitUntil { vm().openGroup?.isChannel == true }
        // `single` also asserts that exactly one of Ann's conversations carries this handle.
        val ch = convsOf(me).single { it.optJSONObject("group")?.optString("handle") == h }.getJSONObject("group")
        assertEquals("Daily $h", ch.getString("name"))
        assertEquals("News every day", ch.getString("description"))
        tap(t("x_back"))
        tap(t("new_message"))
        tap(t("new_channel"))
        field(t("channel_name")).performTextInput("Again")
        field(t("handle_letters_numbers")).performTextInput(h)
        tap(t("create_channel"))
        waitUntil { vm().error != null }
        // On a refused handle the error is set and the new-channel form stays open.
        assertTrue(vm().showNewChannel)
    }
}
