package network.intercept.parser

import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * Reads a connection: its URL, method and request headers before it connects (a connected one no
 * longer gives its request headers), and its status code and response headers once it finished.
 */
class RequestParser(private val connection: HttpURLConnection) {

    val url: String = connection.url.toString()

    val method: String = connection.requestMethod

    val requestHeaders: JSONObject = headers(connection.requestProperties)

    /** -1 while no response was read. */
    var statusCode = -1
        private set

    var responseHeaders = JSONObject()
        private set

    fun readResponse() {
        statusCode = connection.responseCode
        responseHeaders = headers(connection.headerFields)
    }

    // The status line is stored under a null key
    private fun headers(fields: Map<String?, List<String?>>) = JSONObject().apply {
        fields.forEach { (name, values) ->
            if (name != null) put(name, values.filterNotNull().joinToString(", "))
        }
    }
}
