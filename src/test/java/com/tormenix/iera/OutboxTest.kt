/*
 * Tests sending from an open DM. `chat` signs up Ann and Bob and leaves Ann in their DM, and
 * `send` types into the composer and taps send. The outbox test makes the server refuse Ann's
 * messages, checks that the queue is saved in prefs, then closes and relaunches the app to see it
 * drain in order. The sound test counts the sounds recorded by Robolectric's `SoundPool` shadow,
 * read through reflection. The screenshot test calls the view model's handler directly and watches
 * `FLAG_SECURE` on the resumed activity's window.
 */
package com.tormenix.iera

import android.media.SoundPool
import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sending from an open chat: the outbox when the server can't take a message, the sounds, the screenshot alert. */
class OutboxTest : Harness() {
    /**
     * The last text input on the chat screen is taken to be the message composer.
     */
    private fun send(s: String) { ui.onAllNodes(hasSetTextAction()).onLast().performTextInput(s); idle(); tap(t("x_send")) }
    /**
     * `optString` yields "" for a message without a body, so every message still produces an
     * entry.
     */
    private fun bodies(p: Peer, c: String) = p.call("GET", "/api/conversations/$c/messages").getJSONArray("messages")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("body") } }

    /** Ann has her DM with Bob open; Bob said [first]. */
    private fun chat(first: String): Triple<Peer, Peer, String> {
        val me = peer("Ann"); val bob = peer("Bob")
        val c = bob.dm(me); bob.send(c, first)
        // Tapping "Bob" in the chat list opens the DM, and seeing `first` confirms it loaded.
        launch(me); tap("Bob"); waitFor(first)
        return Triple(me, bob, c)
    }

    @Test fun unsentStayPendingSurviveRestartAndGoOutInOrder() {
        val (me, bob, c) = chat("hi")
        // While Bob blocks Ann the server refuses her messages, as it can't be reached when offline.
        bob.call("PUT", "/api/blocks", JSONObject().put("blocked_id", me.id))
        send("queued one"); send("queued two")
        waitFor(t("no_connection_message_will_send_when_back_on"))
        waitFor(t("x_sending"), sub = true)
        // The outbox is stored in prefs as a JSON array with one entry per unsent message.
        waitUntil { JSONArray(prefs.outbox).length() == 2 }
        assertEquals(listOf("hi"), bodies(bob, c))
        // Closing the activity means the queue can only come back from prefs when the app is
        // launched again.
        close()
        bob.call("DELETE", "/api/blocks", JSONObject().put("blocked_id", me.id))
        launch(me)
        waitUntil { bodies(bob, c).size == 3 }
        // Both queued messages reach the server after "hi", in the order they were sent.
        assertEquals(listOf("hi", "queued one", "queued two"), bodies(bob, c))
        waitUntil { JSONArray(prefs.outbox).length() == 0 }
    }

    @Test fun soundsPlayOnSendAndReceiveOnlyWhenOn() {
        val (_, bob, c) = chat("hi")
        // `soundPool` is private in `AppVm`, so it is read through reflection.
        val pool = AppVm::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(vm()) as SoundPool
        // `playedSounds` is a private list of the shadow; the reference stays live, so its size
        // grows as sounds play.
        val played = org.robolectric.shadows.ShadowSoundPool::class.java.getDeclaredField("playedSounds").apply { isAccessible = true }
            .get(shadowOf(pool)) as List<*>
        val before = played.size
        send("ping")
        // Each send adds exactly one played sound, and so does each received message.
        assertEquals(before + 1, played.size)
        bob.send(c, "pong"); waitFor("pong")
        assertEquals(before + 2, played.size)
        vm().chooseSounds(false)
        send("quiet"); bob.send(c, "quiet back"); waitFor("quiet back")
        // With sounds turned off, neither sending nor receiving adds a played sound.
        assertEquals(before + 2, played.size)
    }

    @Test fun screenshotAlertsPeerUnlessChatIsLocked() {
        val (_, bob, c) = chat("hi")
        val act = { ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() }
        // Kotlin's infix `and` binds tighter than `!=`, so this reads as `(flags and FLAG_SECURE)
        // != 0`.
        fun secure() = act().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        assertEquals(false, secure())
        vm().onScreenshot()
        // The alert is sent to the server as an ordinary message in Ann's name.
        waitUntil { bodies(bob, c).contains("Ann took a screenshot") }
        waitFor("Ann took a screenshot")
        // A locked chat sets FLAG_SECURE, so the system reports no screenshot of it.
        vm().toggleLockChat(c)
        waitUntil { secure() }
        tap(t("x_back"))
        // Leaving the locked chat clears the flag again.
        waitUntil { !secure() }
    }
}
