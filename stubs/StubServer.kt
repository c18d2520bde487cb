/*
 * Server stand-in for tests: the app's backend does not exist, so this small HTTP server plays it on
 * 127.0.0.1, written from the calls the app makes (the files in api/). Everything is kept in memory.
 * Run: started in-process by the tests and the start (`mvn -B test -Dtest=AppStart`), which call
 * StubServer.start() and set System.setProperty("quizbank.baseUrl", url) before the app starts.
 * This file covers the server itself: start/stop, routing, request/response plumbing, JSON errors
 * as {"detail": …} (what ApiResponse.errorMessage reads), and the test hooks expireTokens(), publishApk().
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A refused request: sent as HTTP [code] with body {"detail": detail, …extra}. */
class Fail(val code: Int, val detail: String, val extra: JSONObject? = null) : Exception(detail)

/** A non-JSON reply (files, PDFs, zips). */
class Raw(val code: Int, val type: String, val bytes: ByteArray, val headers: Map<String, String> = emptyMap())

class Req(val method: String, val path: String, val query: Map<String, String>,
          private val ex: HttpExchange, val body: ByteArray, val params: List<String>) {
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    val json: JSONObject by lazy {
        if (body.isEmpty()) JSONObject()
        else try { JSONObject(String(body, Charsets.UTF_8)) } catch (e: JSONException) { throw Fail(400, "请求格式错误") }
    }
    fun str(key: String): String = json.optString(key).trim()
}

object StubServer {
    private class Route(val method: String, val pattern: Regex, val handler: (Req) -> Any)

    private val routes = ArrayList<Route>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Base URL of the running server, e.g. "http://127.0.0.1:40123" (no trailing slash, as ApiConfig.BASE_URL). */
    @Volatile var baseUrl = ""
        private set

    /** Starts on a free loopback port (idempotent) and returns the base URL. */
    @Synchronized fun start(): String {
        if (server != null) return baseUrl
        if (routes.isEmpty()) { Accounts.register(); Content.register(); Activities.register() }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { handle(it) }
        pool = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return baseUrl
    }

    /** Stops the server and forgets all state, so the next start() begins empty. */
    @Synchronized fun stop() {
        server?.stop(0); server = null
        pool?.shutdownNow(); pool = null
        Accounts.reset(); Content.reset(); Activities.reset()
    }

    /** Tests only: every access token issued so far expires now (refresh tokens stay valid). */
    fun expireTokens() = synchronized(this) { Accounts.expireAccess() }

    /** Tests only: the 60 s wait between two SMS codes to one phone is over. */
    fun endSmsCooldown() = synchronized(this) { Accounts.endSmsCooldown() }

    /** Tests only: the question reports received so far (POST /feedback/question), oldest first. */
    fun feedbackReceived(): List<JSONObject> = synchronized(this) { Content.feedback.toList() }

    /** Tests only: publishes an app update (apk bytes), which /config then announces. */
    fun publishApk(versionCode: Int, versionName: String, bytes: ByteArray, notes: String) =
        synchronized(this) { Content.publishApk(versionCode, versionName, bytes, notes) }

    /** Registers a handler; "{x}" in [path] matches one path segment, passed in Req.params. */
    internal fun route(method: String, path: String, handler: (Req) -> Any) {
        val rx = Regex("^" + path.split('/').joinToString("/") {
            if (it.startsWith("{")) "([^/]+)" else Regex.escape(it)
        } + "$")
        routes.add(Route(method, rx, handler))
    }

    private fun handle(ex: HttpExchange) {
        val reply: Any = try {
            val path = ex.requestURI.path
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val body = ex.requestBody.readBytes()
            val matches = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
            if (matches.isEmpty()) throw Fail(404, "接口不存在")
            val (r, m) = matches.firstOrNull { it.first.method == ex.requestMethod } ?: throw Fail(405, "不支持的请求方法")
            // One lock for all state keeps the handlers simple; the stand-in serves one app at a time.
            synchronized(this) { r.handler(Req(ex.requestMethod, path, query, ex, body, m.groupValues.drop(1))) }
        } catch (f: Fail) {
            Raw(f.code, JSON, (f.extra ?: JSONObject()).put("detail", f.detail).toString().toByteArray())
        } catch (e: Throwable) {
            Raw(500, JSON, JSONObject().put("detail", "服务异常，请稍后再试").toString().toByteArray())
        }
        val raw = reply as? Raw ?: Raw(200, JSON, reply.toString().toByteArray())
        try {
            raw.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.add("Content-Type", raw.type)
            ex.sendResponseHeaders(raw.code, if (raw.bytes.isEmpty()) -1 else raw.bytes.size.toLong())
            if (raw.bytes.isNotEmpty()) ex.responseBody.use { it.write(raw.bytes) }
        } finally {
            ex.close()
        }
    }

    private const val JSON = "application/json; charset=utf-8"
}

// ── small helpers shared by the stand-in's files ──

internal val ZONE: ZoneId = ZoneId.systemDefault()
internal fun now(): Long = System.currentTimeMillis()
internal fun today(): LocalDate = LocalDate.now(ZONE)
internal fun dayOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZONE).toLocalDate()
internal fun isoTime(ms: Long): String =
    LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZONE).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).take(19)
internal fun ok(): JSONObject = JSONObject().put("ok", true)
internal fun jsonArray(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
internal fun sha256(bytes: ByteArray): String = hex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes))

/** Serves [bytes] honouring "Range: bytes=a-" / "bytes=a-b" (206), or 416 past the end. */
internal fun rangeReply(r: Req, bytes: ByteArray, type: String): Raw {
    val range = r.header("Range")?.removePrefix("bytes=")?.takeIf { '-' in it }
        ?: return Raw(200, type, bytes, mapOf("Accept-Ranges" to "bytes"))
    val from = range.substringBefore('-').toLongOrNull() ?: 0L
    val to = (range.substringAfter('-').toLongOrNull() ?: (bytes.size - 1L)).coerceAtMost(bytes.size - 1L)
    if (from >= bytes.size || from > to)
        return Raw(416, type, ByteArray(0), mapOf("Content-Range" to "bytes */${bytes.size}"))
    return Raw(206, type, bytes.copyOfRange(from.toInt(), to.toInt() + 1),
        mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $from-$to/${bytes.size}"))
}
