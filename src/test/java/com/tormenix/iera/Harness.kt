package com.tormenix.iera

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ChatServer
import java.util.concurrent.atomic.AtomicInteger

/** A signed-up account on the stand-in, driven over its REST API (the "other person" in a test). */
class Peer(val token: String, val user: JSONObject, val phone: String) {
    val id: String get() = user.getString("id")
    val name: String get() = user.getString("display_name")
    fun call(method: String, path: String, body: JSONObject? = null): JSONObject = Harness.http(method, path, body, token)
    fun dm(other: Peer): String = call("POST", "/api/conversations", JSONObject().put("peer_id", other.id))
        .getJSONObject("conversation").getString("id")
    fun send(conv: String, text: String): JSONObject = call("POST", "/api/conversations/$conv/messages",
        JSONObject().put("type", "text").put("body", text)).getJSONObject("message")
}

/** Shared by every test: the stand-in on a free loopback port, accounts, app launch and waits. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    @get:Rule val ui = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    companion object {
        private val seq = AtomicInteger((System.nanoTime() % 100000).toInt())
        val base: String by lazy { ChatServer.start(0); System.setProperty("iera.base", ChatServer.base); ChatServer.base }
        private val client = OkHttpClient()

        fun http(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
            val rb = if (method == "GET") null else (body ?: JSONObject()).toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val req = Request.Builder().url(base + path).method(method, rb)
                .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
            client.newCall(req).execute().use { r ->
                val j = JSONObject(r.body!!.string())
                check(r.isSuccessful) { "$method $path -> ${r.code} $j" }
                return j
            }
        }

        fun newPhone(): String = "+2010" + (1000000 + seq.incrementAndGet() % 8999999)

        /** Signs a new number up through the same steps the app takes, the code read from the stand-in. */
        fun peer(name: String, phone: String = newPhone()): Peer {
            val nonce = http("POST", "/api/auth/tg/start", JSONObject().put("phone", phone), null).getString("nonce")
            val v = http("POST", "/api/auth/tg/verify", JSONObject().put("nonce", nonce)
                .put("code", ChatServer.lastCode(phone)), null)
            val r = http("POST", "/api/auth/tg/complete", JSONObject().put("nonce", nonce)
                .put("signup_token", v.getString("signup_token")).put("display_name", name).put("lang", "en"), null)
            return Peer(r.getString("token"), r.getJSONObject("user"), phone)
        }
    }

    val prefs: Prefs get() = Prefs(ApplicationProvider.getApplicationContext())

    /** Starts MainActivity; with [as] its saved session is that account (restored on launch). */
    fun launch(`as`: Peer? = null) {
        base
        `as`?.let { prefs.token = it.token; prefs.userJson = it.user.toString() }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        idle()
    }

    fun vm(): AppVm {
        var v: AppVm? = null
        scenario!!.onActivity { a -> v = androidx.lifecycle.ViewModelProvider(a)[AppVm::class.java] }
        return v!!
    }

    fun idle() { shadowOf(Looper.getMainLooper()).idle(); ui.waitForIdle() }

    fun node(text: String, sub: Boolean = false): SemanticsNodeInteraction =
        ui.onAllNodes(hasText(text, substring = sub) or hasContentDescription(text, substring = sub))[0]

    /** Waits for the text, then lets the screen settle (effects run, state recomposed) before the next step. */
    fun waitFor(text: String, sub: Boolean = false, ms: Long = 15000): SemanticsNodeInteraction {
        try {
            ui.waitUntil(ms) {
                ui.onAllNodes(hasText(text, substring = sub) or hasContentDescription(text, substring = sub))
                    .fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: Throwable) { println("== no \"$text\" on:\n" + screen()); throw e }
        idle()
        return node(text, sub)
    }

    fun waitGone(text: String, sub: Boolean = false, ms: Long = 15000) = ui.waitUntil(ms) {
        ui.onAllNodes(hasText(text, substring = sub)).fetchSemanticsNodes().isEmpty()
    }

    fun waitUntil(ms: Long = 15000, cond: () -> Boolean) = ui.waitUntil(ms) { idle(); cond() }

    fun tap(text: String, sub: Boolean = false) { waitFor(text, sub).performClick(); idle() }

    fun t(k: String, vararg v: Pair<String, String>) = Str.t(k, *v)

    fun screen(): String = ui.onRoot(useUnmergedTree = true).printToString()

    @After fun close() { scenario?.close() }

    /** A small real PNG in the app's cache dir, as a file Uri (what a picker would hand back). */
    fun pngUri(name: String = "pick.png"): android.net.Uri = java.io.File(
        ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, name)
        .also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(16, 12, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it) }
        .let(android.net.Uri::fromFile)

    /** Answers the picker the app just started (GetContent) with [uri], as the other app would. */
    fun answerPick(uri: android.net.Uri) {
        scenario!!.onActivity { a -> shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent,
            android.app.Activity.RESULT_OK, android.content.Intent().setData(uri)) } }
        idle()
    }

    /** AndroidViewModelFactory keeps the first test's Application in a static; every test has its own app. */
    @org.junit.Before fun freshViewModelFactory() {
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

/** A peer's own /ws socket, as another device of theirs: keeps them online and collects the events they get. */
class PeerSocket(p: Peer) : okhttp3.WebSocketListener() {
    val events = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
    private val ws = OkHttpClient().newWebSocket(Request.Builder()
        .url(Harness.base.replaceFirst("http", "ws") + "/ws?token=" + p.token).build(), this)
    override fun onMessage(webSocket: okhttp3.WebSocket, text: String) { events += JSONObject(text) }
    fun close() { ws.close(1000, null) }
}
