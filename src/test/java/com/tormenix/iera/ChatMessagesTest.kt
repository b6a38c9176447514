/*
 * Tests the open chat end to end. Messages are seeded over the server API, the app is opened on
 * the DM or group, and the actions are then performed through long-press menus, the composer and
 * the chat's options menu. After each action the test checks what the server reports and, where
 * the app keeps state, the view model or the shadowed clipboard and toasts. chat() launches the
 * app and opens the conversation, so it must run before the message helpers; msgs and byBody read
 * the server's message list in order.
 */
package com.tormenix.iera

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The open chat: how messages read, the composer, each message action, in-chat search and the chat menu. */
class ChatMessagesTest : Harness() {
    /** Long-presses the message's text itself (a reply's quote above it is a button of its own). */
    private fun hold(text: String, item: String) {
        // waitFor first ensures the text exists, and [0] then takes its first match in the
        // unmerged tree; idle() lets the menu appear before the item is tapped.
        waitFor(text); ui.onAllNodes(hasText(text), useUnmergedTree = true)[0].performTouchInput { longClick() }; idle(); tap(item)
    }
    /**
     * Types into the last editable node on screen, then idles so the composer state settles.
     */
    private fun type(s: String) { ui.onAllNodes(hasSetTextAction()).onLast().performTextInput(s); idle() }
    private fun count(text: String) = ui.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    private fun msgs(p: Peer, c: String) = p.call("GET", "/api/conversations/$c/messages").getJSONArray("messages")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * optString yields an empty string when a message has no body, so messages without text never
     * match.
     */
    private fun byBody(p: Peer, c: String, body: String) = msgs(p, c).firstOrNull { it.optString("body") == body }

    /** Ann and Bob in a DM that Ann has open; Bob said [first]. */
    private fun chat(first: String): Triple<Peer, Peer, String> {
        val me = peer("Ann"); val bob = peer("Bob")
        val c = bob.dm(me); bob.send(c, first)
        launch(me); tap("Bob"); waitFor(first)
        return Triple(me, bob, c)
    }

    @Test fun dmReadsWithSeparatorTickEditedAndForwardedLabels() {
        val me = peer("Ann"); val bob = peer("Bob")
        val c = bob.dm(me)
        // forwarded is set directly in the API call, and the chat must show it as a forwarded
        // label.
        bob.call("POST", "/api/conversations/$c/messages", JSONObject().put("type", "text").put("body", "passed on").put("forwarded", true))
        val mine = me.send(c, "my draft")
        // Editing through PATCH is what must make the edited label appear.
        me.call("PATCH", "/api/messages/${mine.getString("id")}", JSONObject().put("body", "my final"))
        launch(me); tap("Bob")
        waitFor("my final"); waitFor(t("forwarded")); waitFor(t("x_edited"), sub = true)
        // A tick must show on the account's own message.
        waitFor("✓")
        // One separator above the first message; the next, minutes later, gets none.
        val first = msgs(me, c).first().getLong("created_at")
        // The label is listTime, a space, then timeStr unless it equals listTime; in that case the
        // label ends in the space alone, and exactly one node may carry it.
        assertEquals(1, count(listTime(first) + " " + (timeStr(first).takeUnless { it == listTime(first) } ?: "")))
    }

    @Test fun groupShowsSenderNamesSystemRowsCountAndInfo() {
        val me = peer("Ann"); val bob = peer("Bob"); val own = peer("Olga")
        // The creator plus two members gives the count of 3 checked below.
        val g = own.call("POST", "/api/groups", JSONObject().put("name", "Hikers").put("member_ids", JSONArray().put(me.id).put(bob.id)))
            .getJSONObject("conversation").getString("id")
        bob.send(g, "trail at nine")
        launch(me); tap("Hikers")
        waitFor("trail at nine"); waitFor("Bob")
        waitFor("Olga created the group")
        waitFor(t("x_members_n", "n" to "3"))
        tap(t("options")); tap(t("group_info"))
        waitUntil { vm().showGroupInfo }
    }

    @Test fun sendTextSignalsTypingAndShowsLinkPreview() {
        val (me, bob, c) = chat("got a link?")
        // PeerSocket collects the events that reach Bob's socket, which is where Ann's typing
        // signal should arrive.
        val sock = PeerSocket(bob)
        waitUntil { me.call("GET", "/api/users/${bob.id}/presence").getBoolean("online") }
        // A page on this machine (uploaded to the stand-in), which the preview fetches.
        val page = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(Harness.base + "/api/upload")
            .header("Authorization", "Bearer ${bob.token}").post(
                "<html><title>Trail map</title><meta name=\"description\" content=\"Nine km loop\"></html>"
                    .toRequestBody("text/html".toMediaType())).build())
            .execute().use { JSONObject(it.body!!.string()).getString("url") }
        // The upload response's url is the page address put into the message.
        type("see $page")
        // Typing alone, before send, must emit a typing event for this conversation.
        waitUntil { sock.events.any { it.optString("t") == "typing" && it.optString("conv_id") == c } }
        tap(t("x_send"))
        waitUntil { byBody(bob, c, "see $page") != null }
        // The preview must carry the page's title tag and its description meta.
        waitFor("Trail map"); waitFor("Nine km loop")
        sock.close()
    }

    @Test fun replyThenEditThenDeleteOwn() {
        val (me, bob, c) = chat("question?")
        hold("question?", t("reply"))
        waitFor(t("replying_to") + "Bob")
        type("answer"); tap(t("x_send"))
        val q = byBody(bob, c, "question?")!!.getString("id")
        // Waits until the reply is stored with reply_to pointing at the question and no local copy
        // is still pending, so the edit acts on a stored message.
        waitUntil { byBody(bob, c, "answer")?.optString("reply_to") == q && vm().chats[c]!!.none { it.pending } }
        hold("answer", t("edit"))
        waitFor(t("editing_message"))
        ui.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("answer v2"); idle()
        tap(t("x_send"))
        // edited_at becomes non-null after the edit; comparing with false also rejects a message
        // that is not found.
        waitUntil { byBody(bob, c, "answer v2")?.isNull("edited_at") == false }
        waitFor(t("x_edited"), sub = true)
        hold("answer v2", t("delete"))
        waitFor(t("message_deleted"))
        // A deleted message stays the last entry, flagged deleted, rather than vanishing from the
        // list.
        waitUntil { msgs(bob, c).last().getBoolean("deleted") }
    }

    @Test fun reactFromQuickRowThenPicker() {
        val (me, bob, c) = chat("nice view")
        hold("nice view", "👍")
        // Returns the emoji of Ann's first reaction on the message, or null; picking the second
        // emoji must change that value.
        fun mine() = byBody(bob, c, "nice view")!!.getJSONArray("reactions").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("user_id") == me.id }?.getString("emoji") }
        waitUntil { mine() == "👍" }
        hold("nice view", "➕")
        tap("😃")
        waitUntil { mine() == "😃" }
        waitFor("😃")
    }

    @Test fun forwardCopyAndStar() {
        val me = peer("Ann"); val cat = peer("Cat")
        val toCat = cat.dm(me)
        val bob = peer("Bob"); val c = bob.dm(me); bob.send(c, "share me")
        launch(me); tap("Bob")
        // Scheduling with an empty composer must be refused with a prompt; pressBack then closes
        // the sheet before the forward steps.
        tap(t("x_attach")); tap(t("schedule_send")); tap(t("in_1_hour")); waitFor(t("write_a_message_first"))
        androidx.test.espresso.Espresso.pressBack(); waitGone(t("in_1_hour"))
        hold("share me", t("forward"))
        waitFor(t("forward_to")); tap("Cat")
        waitUntil { byBody(cat, toCat, "share me")?.getBoolean("forwarded") == true }
        waitFor(t("forwarded"))
        hold("share me", t("copy"))
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        // Copy must place the message's plain text as the first item on the system clipboard.
        assertEquals("share me", cm!!.primaryClip!!.getItemAt(0).text.toString())
        fun starred() = me.call("GET", "/api/starred").getJSONArray("starred").length()
        hold("share me", t("x_star"))
        waitUntil { starred() == 1 }
        hold("share me", t("unstar"))
        waitUntil { starred() == 0 }
    }

    @Test fun pinShowsBarUnpinClearsIt() {
        val (me, _, c) = chat("meet at 6")
        // opt returns JSONObject.NULL when the server sends pinned as JSON null, which the final
        // wait compares against.
        fun pinned() = me.call("GET", "/api/conversations/$c/pin").opt("pinned")
        hold("meet at 6", t("pin_message"))
        waitFor(t("pinned_message"))
        waitUntil { (pinned() as? JSONObject)?.optString("body") == "meet at 6" }
        tap(t("unpin_message"))
        waitGone(t("pinned_message"))
        waitUntil { pinned() == JSONObject.NULL }
    }

    @Test fun reportSentThenRepeatIsNoticed() {
        chat("buy coins now")
        hold("buy coins now", t("report_message"))
        tap(t("report_spam"))
        waitUntil { ShadowToast.getTextOfLatestToast() == t("report_sent") }
        hold("buy coins now", t("report_message"))
        tap(t("report_scam"))
        // A second report of the same message, even with another reason, must get the
        // already-reported toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == t("report_already") }
    }

    @Test fun searchStepsThroughHits() {
        val me = peer("Ann"); val bob = peer("Bob")
        val c = bob.dm(me)
        listOf("apple one", "banana", "apple two").forEach { bob.send(c, it) }
        launch(me); tap("Bob"); waitFor("apple two")
        tap(t("search_in_this_chat"))
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("apple"); idle()
        // The counter reads current/total, and the hits keep message order.
        waitFor("1/2")
        assertEquals(listOf("apple one", "apple two"), vm().chatSearchHits.map { it.body })
        tap(t("x_next")); waitFor("2/2")
        // Next on the last hit stays at 2/2 instead of wrapping around.
        tap(t("x_next")); waitFor("2/2")
        tap(t("x_previous")); waitFor("1/2")
    }

    @Test fun chatMenuWallpaperMuteBlock() {
        val (me, bob, c) = chat("hello")
        tap(t("chat_wallpaper")); waitFor(t("wallpaper_for_this_chat"))
        tap(t("x_midnight"))
        // The chosen wallpaper is kept under the conversation id in Th.perChat, and use_default
        // removes that entry.
        assertEquals("midnight", Th.perChat[c])
        tap(t("chat_wallpaper")); tap(t("use_default"))
        assertTrue(c !in Th.perChat)
        // Ann has only this one conversation, so index 0 is it; optLong gives 0 when muted_until
        // is null or absent, which is what unmute must produce.
        fun muted() = me.call("GET", "/api/conversations").getJSONArray("conversations").getJSONObject(0).optLong("muted_until")
        tap(t("options")); tap(t("mute_1_hour"))
        waitUntil { muted() > System.currentTimeMillis() }
        tap(t("options")); tap(t("unmute"))
        waitUntil { muted() == 0L }
        tap(t("options")); tap(t("block_user"))
        waitFor(t("blocked_name", "name" to "Bob"))
        // Searches the whole response text for Bob's id.
        waitUntil { me.call("GET", "/api/blocks").toString().contains(bob.id) }
    }
}
