/*
 * Checks what the /ws socket brings into Ann's open DM with Bob: new, edited and deleted messages,
 * reactions, poll votes, delivery ticks, presence and typing, plus reconnecting after a drop.
 * `chat` returns only once both the app and the server see Ann online and no REST call is still
 * running. Tests call `settle` between Bob's server changes so that a reload in flight cannot
 * overwrite a live update. The reconnect test reaches into `AppVm`, `Realtime` and the server's
 * `Hub` through reflection.
 */
package com.tormenix.iera

import android.os.Looper
import androidx.compose.ui.test.hasText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the /ws socket brings into an open chat, and the socket coming back after it drops. */
class RealtimeTest : Harness() {
    /** Ann has her DM with Bob open; Bob said [first]. */
    private fun chat(first: String): Triple<Peer, Peer, String> {
        val me = peer("Ann"); val bob = peer("Bob")
        val c = bob.dm(me); bob.send(c, first)
        launch(me); tap("Bob"); waitFor(first)
        // The app's flag and the server's presence must agree before Bob starts acting, or his
        // events could go out before Ann's socket is registered.
        waitUntil { vm().online && me.call("GET", "/api/users/${me.id}/presence").getBoolean("online") }
        settle()
        return Triple(me, bob, c)
    }

    /** Waits until only the socket is open: a reload fetched before an event and landing after it would undo it. */
    private fun settle() {
        fun quiet() = Api.http.dispatcher.runningCallsCount() <= 1
        // Quietness is checked twice, 100 ms apart and with an idle in between, so a call that the
        // idle itself starts is not missed.
        waitUntil { quiet() && run { idle(); Thread.sleep(100); quiet() } }
    }

    @Test fun peerNewEditedDeletedAndReactionArriveLive() {
        val (me, bob, c) = chat("hi")
        // Ann's own message, sent over REST, also has to reach the open chat.
        val mine = me.send(c, "my note").getString("id")
        waitFor("my note"); settle()
        val m = bob.send(c, "live one").getString("id")
        waitFor("live one"); settle()
        bob.call("PATCH", "/api/messages/$m", JSONObject().put("body", "live edited"))
        waitFor("live edited"); settle()
        bob.call("DELETE", "/api/messages/$m")
        waitFor(t("message_deleted")); settle()
        bob.call("PUT", "/api/messages/$mine/reaction", JSONObject().put("emoji", "🔥"))
        waitFor("🔥")
    }

    @Test fun pollVoteArrivesLive() {
        val me = peer("Ann"); val bob = peer("Bob")
        val c = bob.dm(me)
        val p = bob.call("POST", "/api/conversations/$c/messages", JSONObject().put("type", "poll").put("poll",
            JSONObject().put("question", "Lunch?").put("options", JSONArray().put("Fish").put("Rice")))).getJSONObject("message")
        launch(me); tap("Bob"); waitFor("Lunch?")
        waitFor(t("votes_summary_open", "n" to "0")); settle()
        // Options are chosen by index: 1 is "Rice".
        bob.call("POST", "/api/messages/${p.getString("id")}/vote", JSONObject().put("options", JSONArray().put(1)))
        waitFor(t("votes_summary_open", "n" to "1"))
    }

    @Test fun ticksGoSentThenDeliveredThenRead() {
        val (_, bob, c) = chat("hey")
        vm().sendText("mine")
        // The message stops being pending once the server has accepted it.
        waitUntil { vm().chats[c]!!.none { it.pending } }
        waitFor("✓"); settle()
        val id = vm().chats[c]!!.last().id
        bob.call("POST", "/api/messages/delivered", JSONObject().put("message_ids", JSONArray().put(id)))
        // `waitGone` matches whole text, so it waits until no node reads just "✓", while "✓✓" may
        // stay.
        waitFor("✓✓"); waitGone("✓")
        // Only the template's text before its first placeholder is searched for, because the time
        // fills the rest.
        val read = t("read_time").substringBefore("{")
        assertTrue(ui.onAllNodes(hasText(read, substring = true)).fetchSemanticsNodes().isEmpty())
        settle()
        bob.call("POST", "/api/conversations/$c/read")
        waitFor(read, sub = true)
        // A newer message arriving in the chat must not remove the read marker.
        vm().onScreenshot(); waitFor("Ann took a screenshot"); node(read, sub = true).assertExists()
    }

    @Test fun headerShowsPresenceTypingAndLastSeen() {
        val (_, bob, c) = chat("hello")
        // The header can only show Bob's status once his presence entry is known.
        waitUntil { vm().presence.containsKey(bob.id) }
        // Bob's own socket makes him online; closing it turns the header to last seen.
        val sock = PeerSocket(bob)
        waitFor(t("online"))
        sock.close()
        waitFor(t("last_seen_time").substringBefore("{"), sub = true)
        bob.call("POST", "/api/conversations/$c/typing")
        waitFor(t("x_typing"))
    }

    @Test fun socketDropShowsConnectingThenReconnectsAndCatchesUp() {
        val (me, bob, c) = chat("before")
        val rt = AppVm::class.java.getDeclaredField("realtime").apply { isAccessible = true }.get(vm()) as Realtime
        (Realtime::class.java.getDeclaredField("ws").apply { isAccessible = true }.get(rt) as okhttp3.WebSocket).cancel()
        waitFor(t("x_connecting"))
        bob.send(c, "while away")
        // The first retry waits one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        waitUntil { vm().online }
        waitFor("while away")
        waitGone(t("x_connecting"))
        // Stopped and started again before the old socket's close arrives: one socket stays open.
        rt.stop(); rt.start(me.token)
        // The sleeps give the server time to handle the close and the new connection, and the
        // looper advance covers any retry delay.
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); Thread.sleep(1000)
        // `socks` is a private static map from user id to that user's open sockets, read while
        // holding the `Hub` monitor.
        val socks = standin.Hub::class.java.getDeclaredField("socks").apply { isAccessible = true }.get(null) as Map<*, *>
        assertEquals(1, synchronized(standin.Hub) { (socks[me.id] as Set<*>).size })
        waitUntil { vm().online }
    }
}
