/*
 * Holds one recording's numeric index and its formatted start and close times, which are derived
 * from a raw start and duration.
 */
package app.api.model

import app.core.time.TimeFormatter
import app.core.json.JsonSerializable
import org.json.JSONObject

data class RecordData(
    val index: Int,
    val timeStart: String,
    val timeClose: String
) : JsonSerializable {

    companion object {
        /**
         * Reads session_start and session_duration with getLong, which throws when either key is
         * missing; the secondary constructor turns the order string into the index.
         */
        fun fromJson(recordingOrder: String, json: JSONObject): RecordData =
            RecordData(
                recordingOrder,
                json.getLong("session_start"),
                json.getLong("session_duration")
            )
    }

    /**
     * recordingOrder must parse as an Int, or toInt throws NumberFormatException; the close time
     * is start plus duration, so a start of 1000 with a duration of 500 formats 1500.
     */
    constructor(recordingOrder: String, recordingStart: Long, recordingDuration: Long) : this(
        recordingOrder.toInt(),
        TimeFormatter.format(recordingStart),
        TimeFormatter.format(recordingStart + recordingDuration)
    )

    override fun toJson(): JSONObject = JSONObject().apply {
        put("index", index)
        put("timeStart", timeStart)
        put("timeClose", timeClose)
    }
}
