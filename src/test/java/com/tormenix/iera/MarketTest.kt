/*
 * Drives the market screen end to end: each test seeds listings through the REST API as a seller,
 * launches the app as some account, then checks the screen, the view model or the server's copy.
 * Every seeded or typed title ends with `tag`, so searches and assertions see only this test's
 * listings. The helpers wrap Harness's `tap`, `waitFor` and `waitUntil`, so each step waits for
 * the screen to settle before the next one runs.
 */
package com.tormenix.iera

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Market: browse, search, filter, post a listing, mark mine sold / remove it, chat with a seller. */
class MarketTest : Harness() {
    /** A word only this test's listings carry; the market is shared by every test on the stand-in. */
    val tag = "z" + System.nanoTime() % 100_000_000
    /**
     * JUnit makes a new instance for each test method, so each test signs up its own seller, and
     * only when it first uses one.
     */
    val seller by lazy { peer("Sam") }

    /**
     * `JSONObject.put` with a null value removes the key, so a listing made without governorate,
     * category or price simply lacks those fields.
     */
    fun list(p: Peer, title: String, gov: String? = null, cat: String? = null, price: Long? = null) {
        p.call("POST", "/api/market/listings", JSONObject().put("title", "$title $tag")
            .put("governorate", gov).put("category", cat).put("price", price))
    }

    /**
     * Searching the server by `tag` returns only this test's listings, whoever else has posted to
     * the shared market.
     */
    fun listed(p: Peer) = p.call("GET", "/api/market/listings?q=$tag").getJSONArray("listings")

    fun market(me: Peer) { launch(me); tap(t("discover")); tap(t("market")) }

    /**
     * `i` indexes the text inputs in screen order, so it only works while the form keeps its field
     * order.
     */
    fun field(i: Int, text: String) { ui.onAllNodes(hasSetTextAction())[i].performTextInput(text); idle() }

    fun search(q: String) {
        ui.onAllNodes(hasSetTextAction())[0].run { performTextInput(q); performImeAction() }
        // The search has landed once every item in the view model's list carries the tag, meaning
        // the filtered reply has replaced the unfiltered list.
        waitUntil { vm().marketItems.all { it.title.endsWith(tag) } }
    }

    fun gone(title: String) = waitGone("$title $tag")

    @Test fun browseThenSearch() {
        list(seller, "Lamp", "cairo", "furniture", 150_000); list(seller, "Bike")
        market(peer("Mia"))
        waitFor("Lamp $tag"); waitFor("Bike $tag")
        // The price is stored in hundredths: 150_000 is shown as "1,500" followed by the currency
        // label. The detail line joins governorate, category and seller name with " · ".
        waitFor("1,500 ${t("market_cur")}"); waitFor("${t("gov_cairo")} · ${t("cat_furniture")} · Sam")
        search("bike $tag")
        gone("Lamp"); waitFor("Bike $tag")
    }

    /**
     * Filters stack: Giza drops the Cairo phone, and Phones then drops the car. Reopening the
     * governorate chip and choosing "all" clears only the governorate, so the Cairo phone returns
     * and the car stays out.
     */
    @Test fun filterByGovernorateAndCategory() {
        list(seller, "Cairo phone", "cairo", "phones"); list(seller, "Giza phone", "giza", "phones"); list(seller, "Giza car", "giza", "cars")
        market(peer("Mia")); search(tag)
        waitFor("Cairo phone $tag")
        tap(t("market_gov")); tap(t("gov_giza"))
        gone("Cairo phone"); waitFor("Giza car $tag")
        tap(t("market_cat")); tap(t("cat_phones"))
        gone("Giza car"); waitFor("Giza phone $tag")
        tap(t("gov_giza")); tap(t("market_all"))
        waitFor("Cairo phone $tag"); waitFor("Giza phone $tag"); gone("Giza car")
    }

    @Test fun postListingWithPhotoAndDetails() {
        market(seller); tap(t("add"))
        // The node is looked up once, before the form is filled. `hasClickAction` picks the button
        // and not a plain label with the same text.
        val publish = ui.onAllNodes(hasText(t("market_publish")) and hasClickAction())[0]
        tap(t("market_add_photo")); answerPick(pngUri())
        // The photo uploads asynchronously after the pick, and the form is only filled once its
        // URL is known.
        waitUntil(15000) { vm().marketPhotoUrl != null }
        field(0, "Phone $tag"); field(1, "2500"); field(2, "Like new")
        publish.assertIsNotEnabled()              // a governorate is required
        tap(t("market_gov_pick")); tap(t("gov_alex"))
        tap(t("market_cat_pick")); tap(t("cat_phones"))
        // Publish becomes enabled once a governorate is picked.
        publish.assertIsEnabled(); tap(t("market_publish"))
        waitUntil { vm().marketItems.any { it.title == "Phone $tag" } }
        val l = listed(seller).getJSONObject(0)
        // The typed price is scaled to hundredths: "2500" is stored as 250_000.
        assertEquals(listOf(250_000L, "alex", "phones", "Like new"),
            listOf(l.getLong("price"), l.getString("governorate"), l.getString("category"), l.getString("descr")))
        assertTrue(l.getString("photo_url").contains("/media/"))
    }

    @Test fun markMineSoldThenRemoveTheOther() {
        // The 5 ms gap gives "New" a later creation time. The test relies on it being listed
        // first, so the first sold button `tap` finds is the one for "New".
        list(seller, "Old"); Thread.sleep(5); list(seller, "New")
        market(seller); search(tag)
        waitFor("Old $tag"); waitFor("New $tag")
        tap(t("market_sold")); gone("New"); waitFor("Old $tag")
        tap(t("market_remove")); gone("Old")
        // Neither the sold listing nor the removed one comes back from the server search.
        assertEquals(0, listed(seller).length())
    }

    @Test fun chatWithSellerOpensTheirDm() {
        list(seller, "Desk")
        val me = peer("Mia")
        market(me); search(tag); tap(t("market_chat"))
        waitUntil { vm().openConvId != null }
        // `dm` returns the existing conversation for the pair, which must be the one the app
        // opened.
        assertEquals(seller.dm(me), vm().openConvId)
        waitFor("Sam")
    }
}
