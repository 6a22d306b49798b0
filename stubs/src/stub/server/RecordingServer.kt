// Stand-in for the recording server that the SDK talks to, which is not reachable here: a small
// HTTP server on the loopback address that computes its answers from the requests (the ids it
// makes, the host it serves on) and keeps everything it received, for tests and the example.
package stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class RecordingServer(port: Int = 0) {

    /** One multipart part of an upload. */
    class Part(val name: String, val fileName: String?, val contentType: String?, val data: ByteArray) {
        val text get() = String(data, Charsets.UTF_8)
    }

    /** One request as received: path, query parameters, JSON body and (uploads) parts. */
    class Received(val path: String, val query: Map<String, String>, val body: JSONObject?, val parts: List<Part>) {
        fun toJson(): JSONObject = JSONObject().put("path", path).put("query", JSONObject(query)).put("body", body)
            .put("parts", JSONArray(parts.map {
                JSONObject().put("name", it.name).put("fileName", it.fileName).put("contentType", it.contentType)
                    .put("size", it.data.size).apply { if (it.fileName == null || it.name == "record") put("text", it.text) }
            }))
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val all = CopyOnWriteArrayList<Received>()

    /** This server's base URL; it is also the writer host that check answers give. */
    val url: String = "http://${server.address.address.hostAddress}:${server.address.port}"

    /** Options that the check answers give; tests switch them. */
    @Volatile var recordNetwork = false
    @Volatile var maxRecordDuration = 600
    @Volatile var recordingEnabled = true

    val received: List<Received> get() = all.toList()

    fun paths() = all.map { it.path }

    fun received(path: String) = all.filter { it.path == path }

    init {
        server.createContext("/rec/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path == "/rec/received") {
            return answer(exchange, 200, JSONArray(all.map { it.toJson() }).toString())
        }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split('=', limit = 2) + "")
            decode(name) to decode(value)
        }
        val bytes = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val parts = if (type.startsWith("multipart/")) parseParts(bytes, type.substringAfter("boundary=")) else emptyList()
        val text = String(bytes, Charsets.UTF_8)
        val body = if (parts.isEmpty() && text.isNotBlank()) JSONObject(text) else null
        all.add(Received(path, query, body, parts))
        val reply = when (path) {
            "/rec/check" -> check(body ?: JSONObject())
            "/rec/lookup" -> lookup(query, body ?: JSONObject())
            "/rec/update", "/rec/event", "/rec/identify", "/rec/events", "/rec/upload" -> JSONObject().put("ok", true)
            else -> return answer(exchange, 404, JSONObject().put("ok", false).put("error", "no such call").toString())
        }
        answer(exchange, 200, reply.toString())
    }

    /** Keeps the visitor id the app sent, or makes one for a new visitor. */
    private fun check(request: JSONObject): JSONObject {
        if (request.optString("key").isEmpty()) return failure("missing key")
        val vid = request.optString("vid").takeUnless { it.isEmpty() || it == "null" } ?: newId()
        return JSONObject().put("ok", true).put("vid", vid).put("visitorUrl", "$url/visitors/$vid")
            .put("recording", JSONObject().put("ok", recordingEnabled).put("writerHost", url).put("sensitive", false))
            .put("analytics", JSONObject().put("ok", true).put("writerHost", url))
            .put("options", JSONObject().put("storeGroup", request.getString("key")).put("mobileFramerate", 2)
                .put("mobileBitrate", 100_000).put("mobileTargetHeight", 720).put("maxRecordDuration", maxRecordDuration)
                .put("mobileData", true).put("recordNetwork", recordNetwork).put("canSwitchRenderingMode", true))
            .put("consent", JSONObject().put("ip", true).put("api", true).put("forms", true))
    }

    /** Keeps the session id the app sent, or makes one for a new session; each record gets a new id. */
    private fun lookup(query: Map<String, String>, request: JSONObject): JSONObject {
        val vid = request.optString("vid")
        if (vid.isEmpty()) return failure("missing vid")
        val sid = query["sid"].takeUnless { it.isNullOrEmpty() } ?: newId()
        val rid = newId()
        return JSONObject().put("ok", true).put("sid", sid).put("rid", rid).put("playUrl", "$url/play/$vid/$sid/$rid")
    }

    private fun failure(error: String) = JSONObject().put("ok", false).put("error", error)

    private fun newId() = UUID.randomUUID().toString().replace("-", "")

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

    private fun answer(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Splits a multipart/form-data body at its boundary; bytes map one to one onto ISO-8859-1 chars. */
    private fun parseParts(bytes: ByteArray, boundary: String): List<Part> =
        String(bytes, Charsets.ISO_8859_1).split("--$boundary").drop(1).filter { !it.startsWith("--") }.map { chunk ->
            val head = chunk.removePrefix("\r\n").substringBefore("\r\n\r\n")
            val data = chunk.removePrefix("\r\n").substringAfter("\r\n\r\n").removeSuffix("\r\n")
            fun header(name: String) = head.lines().firstOrNull { it.startsWith(name, true) }?.substringAfter(':')?.trim()
            val disposition = header("Content-Disposition").orEmpty()
            fun param(name: String) = Regex("\\b$name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            Part(param("name").orEmpty(), param("filename"), header("Content-Type"), data.toByteArray(Charsets.ISO_8859_1))
        }
}

/** Starts a stand-in server (port from the first argument, else any free one) and prints its URL. */
fun main(args: Array<String>) {
    println(RecordingServer(args.firstOrNull()?.toInt() ?: 0).url)
}
