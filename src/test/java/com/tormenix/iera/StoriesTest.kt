/*
 * Tests stories end to end: accounts made through the API post and view stories, then the app
 * signed in as Mia opens the strip, the viewer or the composer, and each test checks the server's
 * /api/stories data and vm(). friends links each account to Mia by a DM, since only DM peers'
 * stories are shown. Inside a dialog, controls without text are reached by index through bare, and
 * text fields through type.
 */
package com.tormenix.iera

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Stories: the strip, the viewer, posting text and photo stories, my stories with views, delete. */
class StoriesTest : Harness() {
    /**
     * Created lazily, so Mia is only made the first time a test uses her.
     */
    val me by lazy { peer("Mia") }

    /** New accounts that share a DM with [me] (the stand-in only shows stories of DM peers). */
    fun friends(vararg names: String) = names.map { peer(it).also { p -> me.dm(p) } }

    /**
     * Posts a text story as p and returns its id, for viewing or deleting it later.
     */
    fun story(p: Peer, text: String): String = p.call("POST", "/api/stories",
        JSONObject().put("kind", "text").put("text", text).put("bg", "#1FB67A")).getJSONObject("story").getString("id")

    fun mine(p: Peer): JSONArray = p.call("GET", "/api/stories").getJSONArray("mine")

    /** Text-less clickables in the open dialog: the viewer's left/right halves, or the composer's swatches. */
    fun bare(i: Int) { ui.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and !hasText("", substring = true))[i].performClick(); idle() }

    fun type(text: String) { ui.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0].performTextInput(text); idle() }

    /** Taps the "My story" label (the avatar's lower half belongs to the "+" badge's touch target). */
    fun myStory() { ui.onAllNodes(hasText(t("my_story")), useUnmergedTree = true)[0].performClick(); idle() }

    fun shown(text: String) = ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun stripShowsMyTileAndOneRingPerAuthorWithSeenState() {
        val (ann, bob) = friends("Ann", "Bob")
        story(ann, "a1"); story(ann, "a2")
        // Mia views Bob's only story, so Bob's group counts as seen and Ann's does not.
        me.call("POST", "/api/stories/${story(bob, "b1")}/view")
        launch(me)
        waitFor(t("my_story")); waitFor("Ann"); waitFor("Bob")
        // Ann's two stories form one group, so the feed has two groups.
        waitUntil { vm().storiesFeed.size == 2 }
        ui.onAllNodes(hasText(t("my_story")), useUnmergedTree = true)[0].performSemanticsAction(SemanticsActions.GetTextLayoutResult) {
            // The callback fills the list with the label's text layout, whose colour must equal
            // fg.
            val l = mutableListOf<TextLayoutResult>(); it(l); assertEquals(fg, l[0].layoutInput.style.color) }
        assertEquals(listOf("Ann" to false, "Bob" to true), vm().storiesFeed.map { g -> g.user.name to g.stories.all { it.seen } })
    }

    @Test fun viewerPagesStoriesThenNextAuthorAndMarksThemSeen() {
        val (ann, bob) = friends("Ann", "Bob")
        // The short sleep gives Bob's story an earlier time than Ann's.
        story(bob, "b1"); Thread.sleep(5); story(ann, "a1"); story(ann, "a2")
        launch(me); tap("Ann")
        // Going back from an author's first story keeps it shown.
        waitFor("a1"); bare(0); assertTrue(shown("a1"))   // back at an author's first story stays
        bare(1); waitFor("a2"); bare(0); waitFor("a1")
        // From a1, two taps forward go to a2 and then on to Bob's b1.
        bare(1); bare(1); waitFor("b1")
        bare(1); waitUntil { vm().storyOpen == null }     // past the last author the viewer closes
        // Every story shown counts as viewed on the server: once each for a1, a2 and b1.
        waitUntil { (0 until 2).all { mine(ann).getJSONObject(it).getInt("view_count") == 1 } && mine(bob).getJSONObject(0).getInt("view_count") == 1 }
        waitUntil { vm().storiesFeed.all { g -> g.stories.all { it.seen } } }
    }

    @Test fun viewerOpensAtFirstUnseenStory() {
        val (ann) = friends("Ann")
        // a1 is already viewed, so the viewer must open at a2 and not show a1.
        me.call("POST", "/api/stories/${story(ann, "a1")}/view"); story(ann, "a2")
        launch(me); tap("Ann")
        waitFor("a2"); assertTrue(!shown("a1"))
    }

    @Test fun postTextStoryWithChosenBackground() {
        launch(me); myStory()
        // The text is trimmed to "hello" on posting; bare(2) picks the swatch whose colour the
        // server must then hold.
        type("  hello  "); bare(2); tap(t("share_story"))
        waitGone(t("share_story"))
        val s = mine(me).getJSONObject(0)
        assertEquals("hello" to "#FF5C7B", s.getString("text") to s.getString("bg"))
        waitUntil { vm().storiesMine.size == 1 }
    }

    @Test fun blankTextStoryIsRefused() {
        launch(me); myStory(); type("   "); tap(t("share_story"))
        // The blank text is refused at once with an error, and the composer stays open with
        // nothing posted.
        assertEquals(t("write_something_first"), vm().error)
        waitFor(t("share_story")); assertEquals(0, mine(me).length())
    }

    @Test fun postPhotoStoryWithCaption() {
        launch(me); myStory(); tap(t("photo")); answerPick(pngUri())
        waitFor(t("remove_photo")); waitFor(t("add_a_caption"))
        type("sunset"); tap(t("share_story"))
        // Uploading the photo takes longer, hence the wider wait.
        waitGone(t("share_story"), ms = 15000)
        val s = mine(me).getJSONObject(0)
        assertEquals("image" to "sunset", s.getString("kind") to s.getString("text"))
        assertTrue(s.getString("media_url").contains("/media/"))
    }

    @Test fun unreadablePhotoIsReportedAndNothingPosted() {
        // The picked file does not exist, so sharing must report that the image could not be read.
        launch(me); myStory(); tap(t("photo")); answerPick(android.net.Uri.fromFile(java.io.File("/nonexistent.png")))
        tap(t("share_story"))
        waitUntil { vm().error == t("could_not_read_that_image") }
        waitFor(t("share_story")); assertEquals(0, mine(me).length())
    }

    @Test fun myStoriesShowViewCountsAndDeleteOne() {
        val (ann) = friends("Ann")
        val m1 = story(me, "m1"); story(me, "m2")
        // Only m1 gets a view, from Ann, so the viewer shows 1 for m1 and 0 for m2.
        ann.call("POST", "/api/stories/$m1/view")
        launch(me); waitUntil { vm().storiesMine.size == 2 }; myStory()
        waitFor("m1"); waitFor(t("viewers_n", "n" to "1"), sub = true)
        bare(1); waitFor("m2"); waitFor(t("viewers_n", "n" to "0"), sub = true)
        // Delete removes the story on screen, m2, so only m1 is left.
        tap(t("delete"))
        waitUntil { vm().storyOpen == null && mine(me).length() == 1 }
        assertEquals("m1", mine(me).getJSONObject(0).getString("text"))
    }
}
