package network.intercept

import network.intercept.parser.RequestParser
import java.net.HttpURLConnection
import java.util.Collections
import java.util.WeakHashMap

/** What an app's HTTP code calls around a connection so that the call is recorded. */
object NetworkInterceptor {

    private val interceptHelper by lazy { InterceptHelper() }

    // Start time and parser of each connection from start() until it finishes or fails
    private val started = Collections.synchronizedMap(WeakHashMap<HttpURLConnection, Pair<Long, RequestParser>>())

    /** Call once the connection's method and headers are set, before it connects. */
    fun start(connection: HttpURLConnection) {
        started[connection] = System.currentTimeMillis() to RequestParser(connection)
    }

    /** The connection got its response (whatever its status). */
    fun finished(connection: HttpURLConnection) {
        val (startTime, requestParser) = started.remove(connection) ?: return
        val endTime = System.currentTimeMillis()
        requestParser.readResponse()
        interceptHelper.interceptOk(startTime, endTime, requestParser)
    }

    /** The connection failed without a response, e.g. it could not connect. */
    fun failed(connection: HttpURLConnection) {
        val (startTime, requestParser) = started.remove(connection) ?: return
        interceptHelper.interceptError(startTime, System.currentTimeMillis(), requestParser)
    }
}
