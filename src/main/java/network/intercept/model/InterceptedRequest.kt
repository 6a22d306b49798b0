/*
 * Writes an intercepted call as JSON, joining RequestParser's fields with the times given at
 * construction.
 */
package network.intercept.model

import network.intercept.parser.RequestParser
import sdk.core.capture.internal.model.base.common.EventBase
import org.json.JSONObject

/** A network call the app made: what RequestParser read, its start, end, duration and state ("ok"/"error"). */
class InterceptedRequest(
    val startTime: Long,
    val endTime: Long,
    val requestState: String,
    val requestParser: RequestParser
) : EventBase(startTime) {

    /**
     * Status stays -1 for a failed call, whose response was never read. Duration is derived: start
     * 1000 and end 1250 give 250. The base "time" equals startTime, since that is what reaches
     * EventBase.
     */
    override fun toJson(): JSONObject = JSONObject().apply {
        put("url", requestParser.url)
        put("method", requestParser.method)
        put("status", requestParser.statusCode)
        put("request_headers", requestParser.requestHeaders)
        put("response_headers", requestParser.responseHeaders)
        put("start", startTime)
        put("end", endTime)
        put("duration", endTime - startTime)
        put("state", requestState)
        addBaseFields(this)
    }
}
