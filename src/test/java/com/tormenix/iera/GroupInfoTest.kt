/*
 * Tests the group info screen for the owner, for promoted and plain members, and for leaving and
 * removal. Groups and channels are created over the API, the app opens the info screen through the
 * chat options, and each change is checked twice: in the view model (openGroup, groupMembers,
 * openConvId) and in the server's group info. role reads the server's member list and shown reads
 * the app's, so most steps check that the two agree.
 */
package com.tormenix.iera

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Group info: details, members, editing, only-admins, members and admins, leaving. */
class GroupInfoTest : Harness() {
    /**
     * Returns the new conversation id; with no extra members the owner alone is in the group.
     */
    private fun group(owner: Peer, name: String, vararg m: Peer) = owner.call("POST", "/api/groups",
        JSONObject().put("name", name).put("member_ids", JSONArray(m.map { it.id }))).getJSONObject("conversation").getString("id")
    private fun info(p: Peer, g: String) = p.call("GET", "/api/groups/$g")
    private fun role(p: Peer, g: String, who: Peer): String? = info(p, g).getJSONArray("members")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.firstOrNull { it.getString("id") == who.id }?.getString("role")
    /**
     * Gives null when the user is not among the members the app has loaded.
     */
    private fun shown(who: Peer) = vm().groupMembers.firstOrNull { it.user.id == who.id }?.role
    private fun openInfo(name: String) { tap(name); tap(t("options")); tap(t("group_info")) }
    private fun absent(text: String) = assertTrue(ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty())

    @Test fun adminEditsDetailsAndOnlyAdmins() {
        val me = peer("Ann"); val bob = peer("Bob")
        val g = group(me, "Hikers", bob)
        launch(me)
        openInfo("Hikers")
        // Two members, Ann and Bob, are listed, with Ann's name followed by the you marker.
        waitFor(bob.name); waitFor(me.name + t("you"))
        waitFor(t("members_n", "n" to "2"))
        ui.onNode(hasSetTextAction() and hasText("Hikers")).performTextReplacement("Climbers")
        ui.onNode(hasSetTextAction() and hasText(t("description"))).performTextInput("Weekend trips")
        tap(t("save"))
        waitUntil { vm().openGroup?.name == "Climbers" }
        assertEquals("Weekend trips", info(me, g).getJSONObject("group").getString("description"))
        waitFor("Weekend trips")
        // The only toggle on screen is the only-admins switch, and each click must flip the app's
        // flag and only_admins_send together.
        ui.onNode(isToggleable()).performClick()
        waitUntil { vm().openGroup?.onlyAdmins == true }
        assertTrue(info(me, g).getJSONObject("group").getBoolean("only_admins_send"))
        ui.onNode(isToggleable()).performClick()
        waitUntil { vm().openGroup?.onlyAdmins == false }
        assertFalse(info(me, g).getJSONObject("group").getBoolean("only_admins_send"))
    }

    @Test fun ownerAddsRemovesAndPromotesMembers() {
        val me = peer("Ann"); val bob = peer("Bob"); val cat = peer("Cat")
        // Gives Ann a chat with Cat before the group exists; the add-member list then offers Cat
        // by name.
        cat.send(cat.dm(me), "hi")
        val g = group(me, "Club", bob)
        launch(me)
        openInfo("Club")
        tap(t("add_member"))
        tap(cat.name)
        waitUntil { shown(cat) == "member" }
        tap(bob.name)
        tap(t("make_admin"))
        waitUntil { shown(bob) == "admin" }
        assertEquals("admin", role(me, g, bob))
        tap(bob.name)
        tap(t("remove_admin"))
        waitUntil { shown(bob) == "member" }
        assertEquals("member", role(me, g, bob))
        tap(cat.name)
        tap(t("remove"))
        waitUntil { shown(cat) == null }
        assertEquals(null, role(me, g, cat))
    }

    @Test fun addingSomeoneWhoRefusesGroupsShowsWhy() {
        val me = peer("Ann"); val cat = peer("Cat")
        cat.send(cat.dm(me), "hi")
        // With group_add_aud set to nobody, the add must fail with the reason shown and no role
        // for Cat on the server.
        cat.call("PUT", "/api/privacy", JSONObject().put("group_add_aud", "nobody"))
        val g = group(me, "Club")
        launch(me)
        openInfo("Club")
        tap(t("add_member"))
        tap(cat.name)
        waitFor(t("could_not_add_already_a_member_or_their_priv"))
        assertEquals(null, role(me, g, cat))
    }

    @Test fun onlyTheOwnerChangesAdminsAndMembersDoNotEdit() {
        val owner = peer("Olga"); val me = peer("Ann"); val bob = peer("Bob")
        val g = group(owner, "Crew", me, bob)
        launch(me)
        openInfo("Crew")
        waitFor(bob.name)
        // As a plain member, Ann sees neither save nor add_member.
        absent(t("save")); absent(t("add_member"))
        owner.call("POST", "/api/groups/$g/admins", JSONObject().put("user_id", me.id).put("admin", true))
        // After the owner promotes Ann, the info screen is reopened so it reloads her rights: save
        // appears and she may remove Bob, but make_admin stays hidden.
        tap(t("x_back")); tap(t("options")); tap(t("group_info"))
        waitFor(t("save"))
        tap(bob.name)
        waitFor(t("remove"))
        absent(t("make_admin"))
    }

    @Test fun leaveGroupAndUnfollowChannel() {
        val owner = peer("Olga"); val me = peer("Ann")
        val g = group(owner, "Leavers", me)
        val h = "l" + owner.id
        val ch = owner.call("POST", "/api/channels", JSONObject().put("name", "Chan $h").put("handle", h))
            .getJSONObject("conversation").getString("id")
        me.call("POST", "/api/channels/$ch/follow")
        launch(me)
        openInfo("Leavers")
        tap(t("leave_group"))
        // Leaving must close the group in the app and drop Ann from the server's member list.
        waitUntil { vm().openConvId == null }
        assertEquals(null, role(owner, g, me))
        openInfo("Chan $h")
        // n is 2: the owner plus Ann, who follows the channel.
        waitFor(t("channel_meta", "handle" to h, "n" to "2"))
        tap(t("unfollow_channel"))
        waitUntil { vm().openConvId == null }
        assertEquals(null, role(owner, ch, me))
    }

    @Test fun removalClosesTheOpenGroup() {
        val owner = peer("Olga"); val me = peer("Ann")
        val g = group(owner, "Gone", me)
        launch(me)
        tap("Gone")
        waitUntil { vm().openConvId == g }
        // Waits until Ann is online, so the server-side removal can reach the open app.
        waitUntil { owner.call("GET", "/api/users/${me.id}/presence").getBoolean("online") }
        owner.call("DELETE", "/api/groups/$g/members/${me.id}")
        // Removal must both close the open chat and drop the group from the app's conversation
        // list.
        waitUntil { vm().openConvId == null && vm().convs.none { it.id == g } }
    }
}
