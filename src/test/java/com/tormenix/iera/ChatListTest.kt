/*
 * Drives the chat list screen with Compose UI actions against a chat server. Each test first
 * creates peers and seeds conversations over the HTTP API, then launches the app as one of them.
 * It checks two things: what the screen shows, and what the server's conversation list reports
 * afterwards. The private helpers compare row positions, open a row's long-press menu, wait for a
 * mark to vanish, and fetch one conversation's row from the server so the UI and server state can
 * be compared.
 */
package com.tormenix.iera

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ChatServer

/** The chat list's rows, their menu, the archive and the tab bar. */
class ChatListTest : Harness() {
    /**
     * Smaller values sit higher on screen, so comparing two rows' tops checks their order in the
     * list.
     */
    private fun top(text: String) = waitFor(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * idle() after the long press lets the menu be composed before tap searches for the item.
     */
    private fun menu(row: String, item: String) { waitFor(row).performTouchInput { longClick() }; idle(); tap(item) }
    /**
     * Polls for up to 15000 ms until no node carries the description; waitFor proves only
     * presence, so this is how a removed mark is confirmed.
     */
    private fun noDesc(d: String) = ui.waitUntil(15000) { ui.onAllNodes(hasContentDescription(d)).fetchSemanticsNodes().isEmpty() }

    /** The account's own row of a conversation on the server (null when not in that list). */
    private fun row(p: Peer, id: String, archived: Boolean = false): JSONObject? {
        // The if-else is the right operand of the plus, so the path gains ?archived=1 only for the
        // archived list.
        val a = p.call("GET", "/api/conversations" + if (archived) "?archived=1" else "").getJSONArray("conversations")
        // Returns null when the id is not in that list, which lets a test tell whether a chat sits
        // in the main list or the archive.
        return (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("id") == id }
    }

    /**
     * Cat's message is sent last, so Cat's row must be above Bob's; the badges 2 and 1 match the
     * two and one unread messages, and the time label is built from Cat's created_at.
     */
    @Test fun rowsNewestFirstWithPreviewTimeAndUnreadThenOpen() {
        val me = peer("Ann"); val bob = peer("Bob"); val cat = peer("Cat")
        val b = bob.dm(me); bob.send(b, "hi from bob"); bob.send(b, "again from bob")
        val c = cat.dm(me); val m = cat.send(c, "hi from cat")
        launch(me)
        waitFor("hi from cat"); waitFor("again from bob")
        assertTrue(top(cat.name) < top(bob.name))
        waitFor("2"); waitFor("1"); waitFor(listTime(m.getLong("created_at")))
        tap(cat.name)
        waitUntil { vm().openConvId == c }
        // Opening the chat must clear its unread count on the server; the !! fails the test if the
        // row has gone missing.
        waitUntil { row(me, c)!!.getInt("unread") == 0 }
    }

    @Test fun typingShowsInTheRow() {
        val me = peer("Ann"); val bob = peer("Bob")
        val b = bob.dm(me); bob.send(b, "yo")
        launch(me)
        waitFor("yo")
        // The typing event is only useful once the server sees the app's account online, so the
        // test waits for that first.
        waitUntil { bob.call("GET", "/api/users/${me.id}/presence").getBoolean("online") }
        bob.call("POST", "/api/conversations/$b/typing")
        waitFor(t("x_typing"))
    }

    @Test fun connectingShowsWhenTheSocketDrops() {
        val me = peer("Ann")
        launch(me)
        waitUntil { me.call("GET", "/api/users/${me.id}/presence").getBoolean("online") }
        // The connecting label must be absent before the drop, so the later waitFor shows it
        // appeared because of the drop.
        assertTrue(ui.onAllNodes(androidx.compose.ui.test.hasText(t("x_connecting"))).fetchSemanticsNodes().isEmpty())
        // A second sign-in of the number signs every other device out, the app's socket with it.
        val n = http("POST", "/api/auth/tg/start", JSONObject().put("phone", me.phone), null).getString("nonce")
        // The verify code is read back with ChatServer.lastCode for the same phone, completing a
        // second sign-in whose token is used below.
        val tok = http("POST", "/api/auth/tg/verify", JSONObject().put("nonce", n).put("code", ChatServer.lastCode(me.phone)), null)
            .getString("token")
        http("POST", "/api/me/sessions/revoke-others", null, tok)
        waitFor(t("x_connecting"))
    }

    @Test fun rowMenuPinsAndMutesAndTheMarksShow() {
        val me = peer("Ann"); val bob = peer("Bob"); val cat = peer("Cat")
        val b = bob.dm(me); bob.send(b, "from bob")
        val c = cat.dm(me); cat.send(c, "from cat")
        // Locking Cat's chat before launch makes the list show the locked-chat text, which waitFor
        // checks first.
        me.call("PUT", "/api/locked-chats", JSONObject().put("conv_id", c))
        launch(me)
        waitFor(t("this_chat_is_locked"))
        menu(bob.name, t("pin_to_top"))
        waitFor(t("pinned"))
        // Pinned, Bob moves above Cat even though Cat's message is newer; after unpinning,
        // newest-first order returns.
        assertTrue(top(bob.name) < top(cat.name))
        assertTrue(row(me, b)!!.getBoolean("pinned"))
        menu(bob.name, t("x_unpin"))
        noDesc(t("pinned"))
        assertTrue(top(cat.name) < top(bob.name))
        // The start time is taken just before the mute, so muted_until minus it must lie between
        // 28,800,000 ms (8 hours) and that plus 60,000 ms, leaving a minute for the UI and the
        // request.
        val before = System.currentTimeMillis()
        menu(bob.name, t("mute_8_hours"))
        waitFor(t("muted"))
        val until = row(me, b)!!.getLong("muted_until") - before
        assertTrue("muted for $until ms", until in 8 * 3_600_000L..8 * 3_600_000L + 60_000L)
        menu(bob.name, t("unmute"))
        noDesc(t("muted"))
        // After unmute the server returns muted_until as JSON null, not as a past time.
        assertTrue(row(me, b)!!.isNull("muted_until"))
    }

    @Test fun archivedChatsOpenAndUnarchive() {
        val me = peer("Ann"); val bob = peer("Bob")
        val b = bob.dm(me); bob.send(b, "old news")
        launch(me)
        menu(bob.name, t("archive"))
        // Archiving must move the chat into the archived list on the server and remove its preview
        // from the main list.
        waitUntil { row(me, b, archived = true) != null }
        waitGone("old news")
        tap(t("archived"))
        tap(bob.name)
        // Opening a chat from the archive must also leave the archive view.
        waitUntil { vm().openConvId == b && !vm().showArchived }
        tap(t("x_back"))
        tap(t("archived"))
        menu(bob.name, t("unarchive"))
        // With the only archived chat restored, the archive view is empty.
        waitFor(t("no_conversations_yet"))
        assertEquals(null, row(me, b, archived = true))
        tap(t("x_back"))
        waitFor("old news")
    }

    @Test fun tabBarSwitchesScreens() {
        launch(peer("Ann"))
        tap(t("discover"))
        waitFor(t("search_channels"))
        tap(t("settings"))
        waitFor(t("log_out"))
        assertEquals(2, vm().tab)
        tap(t("messages"))
        waitFor(t("new_message"))
        assertEquals(0, vm().tab)
    }
}
