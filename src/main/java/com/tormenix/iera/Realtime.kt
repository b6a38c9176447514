/*
 * Keeps one WebSocket open to the API's /ws endpoint and forwards each JSON event and each up/down
 * state change to the two callbacks on the main thread. OkHttp calls the listener on its own
 * threads, so every callback goes through the main Handler. start() clears the stopped flag and
 * connects; every close or failure of the current socket schedules a reconnect through retry until
 * stop() sets stopped.
 */
package com.tormenix.iera

import android.os.Handler
import android.os.Looper
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Live event socket (WS /ws).  Reconnects with capped backoff and reports connection state. */
class Realtime(private val onEvent: (JSONObject) -> Unit, private val onState: (Boolean) -> Unit) {
    private var ws: WebSocket? = null
    private var stopped = true
    private var attempt = 0
    private val main = Handler(Looper.getMainLooper())

    fun start(token: String) {
        stopped = false
        connect(token)
    }

    fun stop() {
        stopped = true
        // Setting stopped first makes the onClosed that follows this close report false without
        // scheduling another connect; once a new start() has replaced the socket, it reports nothing.
        ws?.close(1000, null); ws = null
    }

    private fun connect(token: String) {
        if (stopped) return
        // The https BASE is turned into wss, and the token travels as a query parameter.
        val url = BASE.replace("https://", "wss://") + "/ws?token=$token"
        val req = Request.Builder().url(url).build()
        ws = Api.http.newWebSocket(req, object : WebSocketListener() {
            // Resetting attempt on open makes the next reconnect start again from one second.
            override fun onOpen(webSocket: WebSocket, response: Response) { attempt = 0; main.post { onState(true) } }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not valid JSON objects are dropped without any callback.
                val ev = try { JSONObject(text) } catch (e: Exception) { return }
                main.post { onEvent(ev) }
            }
            // The server's close is answered, so onClosed follows and the reconnect starts.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { retry(token, webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { retry(token, webSocket) }
        })
    }

    private fun retry(token: String, webSocket: WebSocket) = main.post {
        // The end of a socket that stop() and a later start() have replaced reports nothing and
        // schedules no connect. The check runs on the main thread, where connect sets ws.
        if (webSocket !== ws && !stopped) return@post
        onState(false)
        if (stopped) return@post
        // The delay grows one second per attempt and is capped at 15 seconds: attempt 3 waits 3000
        // ms, and attempt 20 waits 15000 ms.
        attempt++
        val delay = minOf(15_000L, 1000L * attempt)
        main.postDelayed({ connect(token) }, delay)
    }
}
