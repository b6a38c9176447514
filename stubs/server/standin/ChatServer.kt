// Stand-in for the iEra chat server (not the real backend): REST, media and the /ws event socket on one
// loopback port (NanoHTTPD's NanoWSD), with all state in memory. Written from the client's contract.
//
// Sign-in codes are real random 6-digit codes per nonce (10 minutes, 5 tries). Their "delivery" is a line
// `login code for <phone>: <code>` on stdout, ChatServer.lastCode(phone), and the page <base>/dev/code?nonce=...
// that bot_url / wa_url point at. Contacts match: each hash is the lowercase SHA-256 hex of "+<digits>" (the
// phone as the app sends it at sign-in). Link previews fetch the page (only pages on this machine answer here).
// PUBLIC_BASE (environment) overrides the base put into media and code URLs, e.g. http://10.0.2.2:8080.
package standin

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response.Status
import fi.iki.elonen.NanoWSD
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONException
import org.json.JSONObject

object ChatServer {
    @Volatile private var server: Http? = null
    @Volatile private var port = 0

    /** The public origin, e.g. "http://127.0.0.1:<port>"; media and code URLs start with it. */
    val base: String get() = System.getenv("PUBLIC_BASE")?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: "http://127.0.0.1:$port"

    /** Binds 127.0.0.1 (0 = any free port) and returns the port; a second call returns the running server's port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        server?.let { return this.port }
        val s = Http(port)
        s.start(0, true) // no socket read timeout: the app's socket pings only every 25 s
        this.port = s.listeningPort
        server = s
        Db.tx { Db.seedPacks() }
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "standin-schedule").apply { isDaemon = true } }
            .scheduleWithFixedDelay({ runCatching { Db.tx { Db.runDue() } } }, 500, 500, TimeUnit.MILLISECONDS)
        return this.port
    }

    /** The last login or phone-change code issued for [phone] ("+2010..."). */
    fun lastCode(phone: String): String? = Db.lastCodes[phone]

    fun pushTokens(userId: String): List<String> = Db.tx { Db.users[userId]?.pushTokens?.toList().orEmpty() }

    fun userIdByPhone(phone: String): String? = Db.tx { Db.byPhone(phone)?.id }
}

fun main(args: Array<String>) {
    val port = ChatServer.start(args.firstOrNull()?.toInt() ?: 8080)
    println("iEra chat server stand-in on ${ChatServer.base} (port $port)")
    Thread.currentThread().join()
}

/** One REST request as a handler sees it. */
internal class Call(
    val params: Map<String, String>, val query: Map<String, List<String>>, val body: JSONObject,
    val raw: ByteArray, val mime: String, val headers: Map<String, String>,
) {
    var sess: SSession? = null
    val uid: String get() = sess!!.userId
    val me: SUser get() = Db.user(uid)
    fun p(k: String) = params.getValue(k)
    fun q(k: String): String? = query[k]?.firstOrNull()
    /** A body string; JSON null and a missing key both give null. */
    fun s(k: String): String? = if (body.isNull(k)) null else body.optString(k)
}

internal class Route(val method: String, path: String, val auth: Boolean, val raw: Boolean, val h: Call.() -> JSONObject) {
    private val parts = path.split('/')
    fun match(segs: List<String>): Map<String, String>? {
        if (segs.size != parts.size) return null
        val out = HashMap<String, String>()
        for (i in parts.indices) {
            val p = parts[i]
            if (p.startsWith("{")) { if (segs[i].isEmpty()) return null; out[p.trim('{', '}')] = segs[i] }
            else if (p != segs[i]) return null
        }
        return out
    }
}

internal class Http(port: Int) : NanoWSD("127.0.0.1", port) {
    private val maxBody = 30_000_000L

    override fun serve(session: IHTTPSession): Response {
        if (isWebsocketRequested(session)) {
            val ok = session.uri == "/ws" && Db.tx { sessionOf(session) } != null
            if (!ok) return err(Fail(Status.UNAUTHORIZED, "unauthorized", "Please sign in again."))
        }
        return super.serve(session)
    }

    private fun sessionOf(h: IHTTPSession) = h.parameters["token"]?.firstOrNull()?.let { Db.sessions[it] }

    override fun openWebSocket(handshake: IHTTPSession): WebSocket = Sock(handshake, Db.tx { sessionOf(handshake) })

    override fun serveHttp(session: IHTTPSession): Response {
        val len = session.headers["content-length"]?.toLongOrNull() ?: 0L
        if (len > maxBody) return err(Fail(Status.PAYLOAD_TOO_LARGE, "too_large", "That file is too large.")).also { it.closeConnection(true) }
        val raw = if (len > 0) session.inputStream.readNBytes(len.toInt()) else ByteArray(0)
        return try {
            val uri = session.uri
            when {
                session.method == Method.GET && uri.startsWith("/media/") -> media(uri.removePrefix("/media/"), session.headers["range"])
                session.method == Method.GET && uri == "/dev/code" -> devCode(session.parameters["nonce"]?.firstOrNull())
                else -> api(session, uri, raw)
            }
        } catch (f: Fail) {
            err(f)
        } catch (e: Exception) {
            e.printStackTrace()
            err(Fail(Status.INTERNAL_ERROR, "server_error", "Something went wrong on the server."))
        }
    }

    private fun api(session: IHTTPSession, uri: String, raw: ByteArray): Response {
        val segs = uri.trimEnd('/').split('/')
        var pathKnown = false
        for (r in Routes.all) {
            val params = r.match(segs) ?: continue
            pathKnown = true
            if (r.method != session.method.name) continue
            val text = if (r.raw) "" else String(raw, Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (e: JSONException) { bad("The body is not a JSON object") }
            val mime = (session.headers["content-type"] ?: "application/octet-stream").substringBefore(';').trim()
            val call = Call(params, session.parameters, body, raw, mime, session.headers)
            val out = Db.tx {
                if (r.auth) call.sess = Db.auth(session.headers["authorization"])
                r.h(call)
            }
            return json(Status.OK, out)
        }
        throw Fail(if (pathKnown) Status.METHOD_NOT_ALLOWED else Status.NOT_FOUND, "not_found", "No such endpoint")
    }

    /** GET /media/<id>.<ext> without sign-in, with single byte ranges. */
    private fun media(file: String, range: String?): Response {
        val m = Db.media[file] ?: notFound("No such file")
        val total = m.bytes.size
        val rg = range?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
        if (rg == null) {
            return newFixedLengthResponse(Status.OK, m.mime, ByteArrayInputStream(m.bytes), total.toLong())
                .also { it.addHeader("Accept-Ranges", "bytes") }
        }
        val (a, b) = rg.destructured
        val start: Int
        val end: Int
        if (a.isEmpty()) { start = maxOf(0, total - (b.toIntOrNull() ?: 0)); end = total - 1 }
        else { start = a.toIntOrNull() ?: total; end = minOf(total - 1, b.toIntOrNull() ?: (total - 1)) }
        if (start >= total || start > end) {
            return newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "")
                .also { it.addHeader("Content-Range", "bytes */$total") }
        }
        val n = end - start + 1
        return newFixedLengthResponse(Status.PARTIAL_CONTENT, m.mime, ByteArrayInputStream(m.bytes, start, n), n.toLong()).also {
            it.addHeader("Content-Range", "bytes $start-$end/$total")
            it.addHeader("Accept-Ranges", "bytes")
        }
    }

    /** The page bot_url / wa_url open: it shows the code of that nonce. */
    private fun devCode(nonce: String?): Response {
        val p = Db.tx { nonce?.let { Db.pending[it] }?.takeIf { it.expires > Db.now() } }
            ?: return newFixedLengthResponse(Status.NOT_FOUND, MIME_HTML, "<html><body><p>This code has expired.</p></body></html>")
        return newFixedLengthResponse(Status.OK, MIME_HTML,
            "<html><body><p>Your iEra code for ${p.phone}:</p><h1>${p.code}</h1></body></html>")
    }

    companion object {
        fun json(status: Status, o: JSONObject): Response = NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", o.toString())
        fun err(f: Fail): Response = json(f.status, JSONObject().put("error", f.code).put("message", f.message ?: f.code))
    }
}

/** One /ws connection of a session; the server only sends (text frames, one JSON event each). */
internal class Sock(h: NanoHTTPD.IHTTPSession, val sess: SSession?) : NanoWSD.WebSocket(h) {
    val uid = sess?.userId ?: ""
    override fun onOpen() {
        if (sess == null) runCatching { close(CloseCode.PolicyViolation, "unauthorized", false) } else Hub.add(this)
    }
    override fun onClose(code: CloseCode?, reason: String?, initiatedByRemote: Boolean) = Hub.remove(this)
    override fun onMessage(message: NanoWSD.WebSocketFrame) {}
    override fun onPong(pong: NanoWSD.WebSocketFrame) {}
    override fun onException(exception: IOException) {}
}

/** Open sockets per user; presence goes out when a user's first socket opens and their last one closes. */
internal object Hub {
    private val socks = HashMap<String, LinkedHashSet<Sock>>()

    fun add(s: Sock) {
        val first = synchronized(this) { socks.getOrPut(s.uid) { LinkedHashSet() }.let { it.add(s) && it.size == 1 } }
        if (first) Db.tx { Db.presenceChanged(s.uid, true) }
    }

    fun remove(s: Sock) {
        val last = synchronized(this) {
            val set = socks[s.uid] ?: return
            if (!set.remove(s)) return
            if (set.isEmpty()) socks.remove(s.uid)
            set.isEmpty()
        }
        if (last) Db.tx { Db.presenceChanged(s.uid, false) }
    }

    fun online(uid: String) = synchronized(this) { socks[uid]?.isNotEmpty() == true }

    fun send(to: Collection<String>, ev: JSONObject) {
        val text = ev.toString()
        val targets = synchronized(this) { to.toSet().flatMap { socks[it].orEmpty() } }
        for (s in targets) try { s.send(text) } catch (_: IOException) {}
    }

    fun closeSession(sessionId: String) {
        val targets = synchronized(this) { socks.values.flatten().filter { it.sess?.id == sessionId } }
        for (s in targets) {
            try { s.close(CloseCode.PolicyViolation, "signed out", false) } catch (_: IOException) {}
            remove(s)
        }
    }
}

/** A tiny PNG encoder for the sticker catalogue: one solid shape on a transparent square. */
internal object Png {
    fun shape(size: Int, argb: Int, kind: Int): ByteArray {
        val px = ByteArrayOutputStream()
        val c = size / 2.0
        for (y in 0 until size) {
            px.write(0) // filter: none
            for (x in 0 until size) {
                val dx = x + 0.5 - c
                val dy = y + 0.5 - c
                val r = size * 0.42
                val inside = when (kind % 4) {
                    0 -> dx * dx + dy * dy <= r * r
                    1 -> Math.abs(dx) <= r * 0.85 && Math.abs(dy) <= r * 0.85
                    2 -> Math.abs(dx) + Math.abs(dy) <= r
                    else -> dy <= r * 0.8 && dy >= -r && Math.abs(dx) <= (dy + r) * 0.58
                }
                if (inside) { px.write(argb shr 16 and 0xFF); px.write(argb shr 8 and 0xFF); px.write(argb and 0xFF); px.write(0xFF) }
                else repeat(4) { px.write(0) }
            }
        }
        val z = ByteArrayOutputStream()
        DeflaterOutputStream(z).use { it.write(px.toByteArray()) }
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val ihdr = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 6, 0, 0, 0)) } }
        chunk(d, "IHDR", ihdr.toByteArray())
        chunk(d, "IDAT", z.toByteArray())
        chunk(d, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(d: DataOutputStream, type: String, data: ByteArray) {
        val t = type.toByteArray(Charsets.US_ASCII)
        d.writeInt(data.size); d.write(t); d.write(data)
        d.writeInt(CRC32().apply { update(t); update(data) }.value.toInt())
    }
}
