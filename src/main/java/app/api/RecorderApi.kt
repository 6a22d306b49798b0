package app.api

import app.api.model.CheckRequest
import app.api.model.CheckResponse
import app.api.model.EventPayload
import app.api.model.GeneralResponse
import app.api.model.InitRequest
import app.api.model.InitResponse
import app.api.model.UpdateRequest
import app.core.json.JsonSerializable
import app.net.request.NameValuePair
import java.io.File

/**
 * The recording server's calls. Each answer reaches its callback on the main thread.
 */
interface RecorderApi {
    fun check(request: CheckRequest, callback: ApiCallback<CheckResponse>)

    /** Asks for a record's init response; [query] goes as the URL's query parameters. */
    fun lookup(request: InitRequest, query: List<NameValuePair>, callback: ApiCallback<InitResponse>)

    fun update(request: UpdateRequest, callback: ApiCallback<GeneralResponse>)

    fun sendEvent(request: EventPayload, callback: ApiCallback<GeneralResponse>)

    /** Sends the visitor's identifier and user properties. */
    fun identify(request: JsonSerializable, callback: ApiCallback<GeneralResponse>)

    /** Sends the app's custom events. */
    fun sendCustomEvents(request: JsonSerializable, callback: ApiCallback<GeneralResponse>)

    /**
     * Uploads one closed record to the writer host: its summary, its session.txt content and
     * its frames.
     */
    fun upload(writerHost: String, query: List<NameValuePair>, recordData: JsonSerializable, record: String, frames: List<File>, callback: ApiCallback<GeneralResponse>)
}
