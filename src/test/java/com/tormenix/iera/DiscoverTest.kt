/*
 * Tests the Discover tab: it searches public channels, follows and unfollows them from the result
 * row, opens a channel from the results, and enters the Market. Channels are created over the API,
 * and each step is checked in the view model's discoverList and in the server's own discover
 * search. search() must reset the query before each check, because a follow action changes the
 * list it waits on.
 */
package com.tormenix.iera

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Discover: search public channels, follow / unfollow, follow and open, the way into the Market. */
class DiscoverTest : Harness() {
    private fun search(q: String) {
        // Clears the single search field, types the query and submits it, then waits until the
        // list holds exactly the channel with that handle.
        ui.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(q); performImeAction() }
        waitUntil { vm().discoverList.singleOrNull()?.handle == q }
    }
    /**
     * Reads following from the first server result, which is the channel when the handle is
     * unique.
     */
    private fun following(p: Peer, h: String) = p.call("GET", "/api/channels/discover?q=$h").getJSONArray("channels")
        .getJSONObject(0).getBoolean("following")

    @Test fun searchFollowUnfollowAndOpen() {
        val me = peer("Ann"); val owner = peer("Owner")
        // Building the handle from the owner's id keeps it apart from channels made by other
        // tests.
        val h = "d" + owner.id
        val id = owner.call("POST", "/api/channels", JSONObject().put("name", "Daily $h").put("handle", h))
            .getJSONObject("conversation").getString("id")
        launch(me)
        tap(t("discover"))
        waitUntil { vm().discoverList.any { it.handle == h } }
        search(h)
        waitFor("Daily $h")
        // The follower count of 1 is the owner alone.
        waitFor(t("x_channel_row", "handle" to h, "n" to "1", "desc" to ""))
        tap(t("follow"))
        waitUntil { vm().discoverList.any { it.handle == h && it.following } }
        assertTrue(following(me, h))
        search(h)
        tap(t("following"))
        waitUntil { vm().discoverList.any { it.handle == h && !it.following } }
        assertFalse(following(me, h))
        search(h)
        tap("Daily $h")
        waitUntil { vm().openConvId == id }
        // Opening the channel from the results must follow it again.
        assertTrue(following(me, h))
    }

    @Test fun marketOpensFromDiscover() {
        launch(peer("Ann"))
        tap(t("discover"))
        tap(t("market"))
        waitFor(t("market_search"))
        assertEquals(true, vm().showMarket)
    }
}
