/*
 * Tests the chat composer's extras through the Compose UI and the server API. Each test makes a
 * peer, opens a direct chat with Bob through chat(), then taps through the UI. Results are checked
 * in server JSON fetched with call() and in view-model state. GifProvider lets a picker answer
 * point at files in the cache directory; gif() registers it under the t5.gallery authority before
 * handing out a content Uri.
 */
package com.tormenix.iera

import android.app.Application
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

/** The gallery app's provider: hands out cache-dir files by name, as GIFs. */
class GifProvider : android.content.ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/gif"
    /**
     * The Uri's last path segment is used as a file name in the cache directory, and the file is
     * opened read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * The remaining provider methods do nothing: query and insert return null, while delete and
     * update report zero rows.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(u: Uri, v: android.content.ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
}

/** The chat composer's extras: emoji picker, sticker tray / maker / store, polls, scheduled messages. */
class ChatExtrasTest : Harness() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new test instance per test, so each test gets its own Bob, created on first
     * use.
     */
    val bob by lazy { peer("Bob") }

    /**
     * Bob opens the DM and sends "hi" before launch. extra runs before launch too, so seeded
     * content is there when the chat opens. Returns the conversation id once the view model has it
     * open.
     */
    fun chat(me: Peer, extra: (String) -> Unit = {}): String {
        val c = bob.dm(me); bob.send(c, "hi"); extra(c)
        launch(me); tap(bob.name)
        waitUntil { vm().openConvId == c }
        return c
    }

    fun msgs(p: Peer, c: String): JSONArray = p.call("GET", "/api/conversations/$c/messages").getJSONArray("messages")
    /**
     * Throws if the list is empty; here it always holds at least Bob's "hi".
     */
    fun last(p: Peer, c: String): JSONObject = msgs(p, c).let { it.getJSONObject(it.length() - 1) }
    fun tray(p: Peer): JSONArray = p.call("GET", "/api/stickers").getJSONArray("stickers")
    /** My ticks on the open chat's last poll, as the card shows them (◉). */
    fun myVotes(c: String) = vm().chats[c].orEmpty().last { it.poll != null }.poll!!.myVotes
    /** How much of an option's row its vote bar (the row's first layout) fills, drawn width over row width. */
    fun bar(option: String): Float = node(option).fetchSemanticsNode().layoutInfo.let { row ->
        val kids = row.javaClass.getMethod("getChildren\$ui_release").invoke(row) as List<*>
        (kids[0] as androidx.compose.ui.layout.LayoutInfo).coordinates.size.width.toFloat() / row.width
    }
    /**
     * Counts nodes whose text matches exactly; used to see whether recents add extra copies of an
     * emoji.
     */
    fun count(text: String) = ui.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    /**
     * type() relies on index 0 being the composer.
     */
    fun fields() = ui.onAllNodes(hasSetTextAction())
    fun type(text: String) { fields()[0].performTextInput(text); idle() }
    fun attach(item: String) { tap(t("x_attach")); tap(t(item)) }
    fun stickers() { tap(t("emoji")); tap(t("stickers")) }
    /**
     * Writes exactly size bytes: the 6-byte GIF89a header plus zeros. For example, 2000 gives 6 +
     * 1994 zero bytes.
     */
    fun gif(name: String, size: Int): Uri {
        File(app.cacheDir, name).writeBytes("GIF89a".toByteArray() + ByteArray(size - 6))
        Robolectric.setupContentProvider(GifProvider::class.java, "t5.gallery")
        return Uri.parse("content://t5.gallery/$name")
    }

    @Test fun emojiGroupsSearchTonesRecentsInsert() {
        val me = peer("Ann"); val c = chat(me)
        tap(t("emoji"))
        waitFor("😃")                                     // no recents yet: the first group
        // Tapping the bear opens its group, replacing the first group's emoji.
        tap("🐻"); waitFor("🦍"); waitGone("😃")
        // The second text field is the emoji search box.
        fields()[1].performTextInput("gorilla"); idle()
        tap("🦍"); tap(t("x_send"))
        // Any error while polling counts as not sent yet.
        ui.waitUntil(15000) { runCatching { last(me, c).getString("body") == "🦍" }.getOrDefault(false) }
        tap("👋")                                         // the people tab
        // The first 👋 node is the tab; the second is the grid emoji. A long press offers skin
        // tones.
        ui.onAllNodes(hasText("👋"))[1].performTouchInput { longClick() }; idle()
        tap("👋🏽"); tap(t("x_send"))
        ui.waitUntil(15000) { last(me, c).getString("body") == "👋🏽" }
        // Recents are stored newest first, separated by spaces.
        assertEquals("👋🏽 🦍", prefs.recentEmoji)
        // These counts are taken with the picker closed, so reopening it on recents should add
        // exactly one node per emoji.
        tap(t("emoji")); val a = count("🦍"); val b = count("👋🏽")
        tap(t("emoji"))                                   // reopens on the recents tab
        ui.waitUntil(15000) { count("🦍") == a + 1 && count("👋🏽") == b + 1 }
    }

    @Test fun stickerTraySendAndDeleteByHold() {
        // The sticker is added to the tray through the API before launch.
        val me = peer("Ann"); me.call("POST", "/api/stickers", JSONObject().put("media_url", "/media/s1.webp"))
        val c = chat(me); stickers()
        waitFor(t("my_stickers_n", "n" to "1", "max" to "60"))
        waitFor("sticker").performClick(); idle()
        ui.waitUntil(15000) { last(bob, c).getString("type") == "sticker" }
        assertEquals("/media/s1.webp", last(bob, c).getString("media_url"))
        // A long press on the tray sticker offers removal instead of sending.
        waitFor("sticker").performTouchInput { longClick() }; idle()
        tap(t("remove"))
        ui.waitUntil(15000) { tray(me).length() == 0 }
        waitFor(t("my_stickers_n", "n" to "0", "max" to "60"))
    }

    @Test fun makeStickerFromCroppedPhoto() {
        val me = peer("Ann"); chat(me); stickers()
        // The cropped photo is saved to the server as a .webp.
        tap("+"); tap(t("photo_or_gif_from_gallery")); answerPick(pngUri())
        waitFor(t("pinch_and_drag_to_crop")); tap(t("save_sticker"))
        waitUntil(15000) { tray(me).length() == 1 }
        assertTrue(tray(me).getJSONObject(0).getString("media_url").endsWith(".webp"))
        waitGone(t("make_a_sticker"))
    }

    @Test fun gifStickerAddedAsItIsButNotOver400Kb() {
        val me = peer("Ann"); chat(me); stickers()
        // The 400_001-byte GIF gets the size message and never reaches the tray; the 2000-byte one
        // is added unchanged and marked animated.
        tap("+"); tap(t("photo_or_gif_from_gallery")); answerPick(gif("big.gif", 400_001))
        waitFor(t("this_gif_is_bigger_than_400_kb_use_a_shorter"))
        assertEquals(0, tray(me).length())
        tap(t("photo_or_gif_from_gallery")); answerPick(gif("small.gif", 2000))
        waitUntil(15000) { tray(me).length() == 1 }
        assertTrue(tray(me).getJSONObject(0).getBoolean("animated"))
    }

    @Test fun stickerFromShortVideoIsAnAnimatedGif() {
        val me = peer("Ann"); chat(me); stickers()
        // A file of zero bytes stands in for the video; the check is on the sticker's type and
        // extension.
        val f = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(1000)) }
        tap("+"); tap(t("animated_sticker_from_a_short_video")); answerPick(Uri.fromFile(f))
        waitUntil(15000) { tray(me).length() == 1 }
        val s = tray(me).getJSONObject(0)
        assertTrue(s.getBoolean("animated")); assertTrue(s.getString("media_url").endsWith(".gif"))
    }

    @Test fun fullTrayOf60RefusesANewSticker() {
        val me = peer("Ann")
        // Seeds a full tray of 60 through the API, so saving one more sticker must be refused and
        // the count must stay 60.
        repeat(60) { me.call("POST", "/api/stickers", JSONObject().put("media_url", "/media/s$it.webp")) }
        chat(me); stickers()
        waitFor(t("my_stickers_n", "n" to "60", "max" to "60"))
        tap("+"); tap(t("photo_or_gif_from_gallery")); answerPick(pngUri())
        tap(t("save_sticker"))
        waitFor(t("your_sticker_tray_is_full_60_delete_one_firs"))
        assertEquals(60, tray(me).length())
    }

    @Test fun stickerStoreListPreviewAddPack() {
        val me = peer("Ann"); chat(me); stickers()
        val pk = me.call("GET", "/api/sticker-packs").getJSONArray("packs").getJSONObject(0)
        tap(t("store")); tap(pk.getString("name"))
        waitFor("pack sticker")
        val n = pk.getJSONArray("stickers").length()
        // The preview grid scrolls on to the pack's last sticker, past its three-row height cap.
        ui.onNode(hasScrollToIndexAction() and hasAnyChild(hasContentDescription("pack sticker"))).performScrollToIndex(n - 1)
        tap(t("add")); waitFor(t("x_added"))
        waitFor(t("added_n_stickers", "n" to "$n"))
        // The peer's tray starts empty, so after adding it holds exactly the pack's stickers.
        assertEquals(n, tray(me).length())
    }

    @Test fun saveStickerFromChat() {
        val me = peer("Ann")
        // Bob posts a GIF sticker through the API before Ann opens the chat.
        chat(me) { c -> bob.call("POST", "/api/conversations/$c/messages", JSONObject().put("type", "sticker").put("media_url", "/media/x.gif")) }
        ui.waitUntil(15000) { vm().chats[vm().openConvId].orEmpty().any { it.type == "sticker" } }
        // Picks the last long-clickable node that is not a text field, which is the newest
        // message: the sticker.
        ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and !hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }
            .performTouchInput { longClick() }; idle()
        tap(t("save_sticker"))
        waitFor(t("saved_to_your_stickers"))
        assertEquals("/media/x.gif", tray(me).getJSONObject(0).getString("media_url"))
        assertTrue(tray(me).getJSONObject(0).getBoolean("animated"))
    }

    @Test fun createMultiAnswerPollVoteAndClose() {
        val me = peer("Ann"); val c = chat(me)
        attach("poll"); waitFor(t("new_poll"))
        // Counts from the end of the field list. The question is third from the end, the first
        // option second, and the newest option last, since add_option appends a field.
        fun field(fromEnd: Int, s: String) { fields().let { it[it.fetchSemanticsNodes().size - fromEnd] }.performTextInput(s); idle() }
        field(3, "Lunch?"); field(2, "Pizza")
        // With only one option filled in, sending is refused.
        tap(t("send_poll")); waitFor(t("add_at_least_2_options"))
        field(1, "Sushi"); tap(t("add_option")); field(1, "Tacos")
        // The first toggle makes the poll multi-answer, checked on the server below.
        ui.onAllNodes(isToggleable())[0].performClick(); idle()
        tap(t("send_poll"))
        waitFor(t("select_one_or_more"))
        val p = last(bob, c).getJSONObject("poll")
        assertEquals(listOf("Lunch?", 3, true), listOf(p.getString("question"), p.getJSONArray("options").length(), p.getBoolean("multi")))
        // Waits for the Pizza vote in the view model before tapping Tacos, so the two votes do not
        // race.
        tap("Pizza"); waitUntil { myVotes(c) == listOf(0) }; idle(); tap("Tacos")
        // Option indices are 0-based: Pizza is 0 and Tacos is 2.
        ui.waitUntil(15000) { last(me, c).getJSONObject("poll").getJSONArray("my_votes").toString() == "[0,2]" }
        waitUntil { bar("Sushi") == 0f && Math.abs(bar("Pizza") - 0.5f) < 0.02f }  // shares of the 2 ticks
        tap(t("close_poll")); waitFor(t("final_results"))
        ui.waitUntil(15000) { last(bob, c).getJSONObject("poll").getBoolean("closed") }
    }

    @Test fun singleChoiceVoteMovesAndOnlyTheSenderCanClose() {
        val me = peer("Ann")
        val c = chat(me) { c -> bob.call("POST", "/api/conversations/$c/messages", JSONObject().put("type", "poll")
            .put("poll", JSONObject().put("question", "Tea?").put("options", JSONArray(listOf("Yes", "No"))))) }
        // Bob's poll sets no multi flag, so the card asks for a single choice.
        waitFor(t("select_one")); tap("Yes"); waitUntil { myVotes(c) == listOf(0) }; tap("No")
        // Voting No replaces Yes, leaving only index 1.
        ui.waitUntil(15000) { last(me, c).getJSONObject("poll").getJSONArray("my_votes").toString() == "[1]" }
        // Only the sender sees the close button, and Ann did not send this poll.
        assertEquals(0, count(t("close_poll")))
    }

    @Test fun scheduleInThreeHoursThenListAndCancel() {
        val me = peer("Ann"); val c = chat(me)
        type("see you later"); attach("schedule_send")
        // The time is taken before the tap, so send_at should be about now plus 3 hours. The check
        // allows one minute of slack.
        val now = System.currentTimeMillis()
        tap(t("in_3_hours")); waitFor(t("scheduled"))
        val s = me.call("GET", "/api/conversations/$c/schedule").getJSONArray("scheduled").getJSONObject(0)
        assertEquals("see you later", s.getString("body"))
        assertTrue(Math.abs(s.getLong("send_at") - now - 3 * 3_600_000L) < 60_000)
        tap(t("options")); tap(t("scheduled_messages"))
        waitFor("see you later")
        // Cancels the newest scheduled entry.
        ui.onAllNodes(hasContentDescription(t("cancel"))).let { it[it.fetchSemanticsNodes().size - 1] }.performClick(); idle()
        waitGone("see you later")
        waitUntil { me.call("GET", "/api/conversations/$c/schedule").getJSONArray("scheduled").length() == 0 }
    }

    @Test fun schedulingABlankDraftIsRefused() {
        val me = peer("Ann"); val c = chat(me)
        attach("schedule_send"); tap(t("in_1_hour"))
        // A blank draft sets an error and the schedule menu stays open.
        waitUntil { vm().error == t("write_a_message_first") }
        waitFor(t("in_1_hour"))
        assertFalse(me.call("GET", "/api/conversations/$c/schedule").getJSONArray("scheduled").length() > 0)
        // Once the draft has text, the same option schedules it.
        type("hi"); tap(t("in_1_hour")); waitFor(t("scheduled"))
    }
}
