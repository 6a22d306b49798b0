/*
 * Each public call builds its endpoint URL and hands `send` a writer for the request body. JSON
 * calls go through `post`, and `upload` writes a multipart body. `send` queues the work on one
 * worker thread. There it opens the connection, writes the body, reads the answer only for a 2xx
 * status and parses it with the given `JsonParser` only when its "ok" flag is true. Any other
 * outcome, including an exception, becomes a null answer, which reaches `callback.failure()`.
 */
package app.api

import app.api.model.CheckRequest
import app.api.model.CheckResponse
import app.api.model.EventPayload
import app.api.model.GeneralResponse
import app.api.model.InitRequest
import app.api.model.InitResponse
import app.api.model.UpdateRequest
import app.config.services.AppComponents
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.net.request.NameValuePair
import app.sdk.lib.core.util.log.LogUtil
import app.sdk.lib.core.util.log.Logger
import com.smartlook.sdk.smartlook.util.annotation.LogAspect
import org.json.JSONObject
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.Executors

/**
 * [RecorderApi] over HTTP: JSON to the configured server, one call at a time on a background
 * thread. An answer that is not 2xx, not ok, or not readable is a failure.
 */
class HttpRecorderApi : RecorderApi {

    /**
     * One worker means a queued call, upload bodies included, waits until every earlier call has
     * finished. The thread is a daemon named after the class.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, TAG).apply { isDaemon = true } }

    /**
     * A getter, so every call reads `AppComponents.config` afresh and a server URL set after this
     * object was made still applies.
     */
    private val serverUrl get() = AppComponents.config.serverUrl

    override fun check(request: CheckRequest, callback: ApiCallback<CheckResponse>) =
        post("$serverUrl/rec/check", request, CheckResponse, callback)

    /**
     * The query is appended to the path: for example, pairs a=1 and b="x y" give
     * "/rec/lookup?a=1&b=x+y".
     */
    override fun lookup(request: InitRequest, query: List<NameValuePair>, callback: ApiCallback<InitResponse>) =
        post("$serverUrl/rec/lookup${queryOf(query)}", request, InitResponse, callback)

    override fun update(request: UpdateRequest, callback: ApiCallback<GeneralResponse>) =
        post("$serverUrl/rec/update", request, GeneralResponse, callback)

    override fun sendEvent(request: EventPayload, callback: ApiCallback<GeneralResponse>) =
        post("$serverUrl/rec/event", request, GeneralResponse, callback)

    override fun identify(request: JsonSerializable, callback: ApiCallback<GeneralResponse>) =
        post("$serverUrl/rec/identify", request, GeneralResponse, callback)

    override fun sendCustomEvents(request: JsonSerializable, callback: ApiCallback<GeneralResponse>) =
        post("$serverUrl/rec/events", request, GeneralResponse, callback)

    override fun upload(writerHost: String, query: List<NameValuePair>, recordData: JsonSerializable, record: String, frames: List<File>, callback: ApiCallback<GeneralResponse>) {
        // A random UUID serves as the multipart boundary for this request only.
        val boundary = UUID.randomUUID().toString()
        send("${writerHost.trimEnd('/')}/rec/upload${queryOf(query)}", "multipart/form-data; boundary=$boundary", GeneralResponse, callback) { out ->
            fun part(name: String, fileName: String?, type: String, data: ByteArray) {
                // Only the parts that carry a file get a filename attribute; `recordData` passes
                // null and gets none.
                val file = fileName?.let { "; filename=\"$it\"" } ?: ""
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"$file\r\nContent-Type: $type\r\n\r\n".toByteArray())
                out.write(data)
                out.write("\r\n".toByteArray())
            }
            part("recordData", null, "application/json", recordData.toJson().toString().toByteArray())
            part("record", "session.txt", "text/plain", record.toByteArray())
            // Each frame is read whole into memory on the worker thread and sent in list order,
            // every one under the part name "frame".
            frames.forEach { part("frame", it.name, "image/jpeg", it.readBytes()) }
            // The closing delimiter ends with "--"; without it the body would stay unterminated.
            out.write("--$boundary--\r\n".toByteArray())
        }
    }

    private fun <T> post(url: String, request: JsonSerializable, parser: JsonParser<T>, callback: ApiCallback<T>) =
        send(url, "application/json; charset=utf-8", parser, callback) { it.write(request.toJson().toString().toByteArray()) }

    private fun <T> send(url: String, contentType: String, parser: JsonParser<T>, callback: ApiCallback<T>, body: (OutputStream) -> Unit) {
        executor.execute {
            // `answer` holds the parsed response, or null for any outcome that must reach
            // `failure()`.
            val answer = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("Content-Type", contentType)
                // `use` closes the output stream after the body is written, and also when writing
                // throws.
                connection.outputStream.use(body)
                val status = connection.responseCode
                // Outside 2xx the body is never read: a 404, for example, leaves `json` null and
                // goes to the warning below.
                val json = if (status in 200..299) JSONObject(connection.inputStream.bufferedReader().use { it.readText() }) else null
                connection.disconnect()
                // A missing "ok" counts as false, and a null `json` gives null, which is not
                // `true`.
                if (json?.optBoolean("ok") == true) parser.fromJson(json) else {
                    Logger.warning(LogAspect.REST, TAG, "Call failed: url=[$url] status=[$status] answer=[$json]")
                    null
                }
            } catch (e: Exception) {
                // This covers a malformed URL, a timeout, an I/O error, unreadable JSON and a
                // parser that throws.
                LogUtil.logException(LogAspect.REST, TAG, e)
                null
            }
            // Runs on the worker thread, but `ApiCallback` moves the result to the main thread.
            if (answer != null) callback.success(answer) else callback.failure()
        }
    }

    private fun queryOf(query: List<NameValuePair>) =
        if (query.isEmpty()) "" else query.joinToString("&", "?") { "${encode(it.name)}=${encode(it.value)}" }

    /**
     * Form encoding in UTF-8, so a space becomes "+" and "&" becomes "%26".
     */
    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    companion object {
        private const val TAG = "HttpRecorderApi"
        // Applies separately to connecting and to each read, so one call can take longer than 15 s
        // in total.
        private const val TIMEOUT_MS = 15_000
    }
}
