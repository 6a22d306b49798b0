/*
 * Models the response of a check request as immutable data and converts it to and from org.json
 * objects. Each nested settings type pairs a companion parser, whose fromJson reads a set of keys,
 * with a toJson that writes the same keys back, so a parsed response serializes into the same
 * shape. The top-level fromJson hands each nested object to that type's parser. Recording and
 * analytics are optional there, while options and consent must be present. The ok flag lives in
 * the base class and is set after construction.
 */
package app.api.model

import app.core.schema.FieldSpec
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import org.json.JSONObject

/**
 * Response of the check request: visitor data together with the recording, analytics,
 * option and consent settings.
 */
data class CheckResponse(
    val visitorId: String?,
    val visitorUrl: String?,
    val recording: RecordingSettings?,
    val analytics: AnalyticsSettings?,
    val options: SdkOptions,
    val consent: Consent
) : BaseResponse(), JsonSerializable {

    /**
     * The enabled property maps to the JSON key ok, both when parsing and in toJson and toString.
     */
    data class RecordingSettings(
        val enabled: Boolean,
        val writerHost: String,
        val sensitive: Boolean?
    ) : JsonSerializable {

        companion object : JsonParser<RecordingSettings> {
            /**
             * Lists the keys fromJson reads, in the same order, and fields exposes this list as a
             * read-only List.
             */
            private val FIELDS = listOf(
                FieldSpec("ok", false),
                FieldSpec("writerHost", false),
                FieldSpec("sensitive", true)
            )

            val fields: List<FieldSpec>
                get() = FIELDS

            /**
             * getBoolean and getString throw a JSONException when ok or writerHost is missing, and
             * that exception propagates out of CheckResponse.fromJson. optBoolean yields false for
             * a missing sensitive key, so sensitive is false rather than null after parsing.
             */
            override fun fromJson(json: JSONObject) = RecordingSettings(
                enabled = json.getBoolean("ok"),
                writerHost = json.getString("writerHost"),
                sensitive = json.optBoolean("sensitive")
            )
        }

        override fun toJson(): JSONObject = JSONObject().apply {
            put("ok", enabled)
            put("writerHost", writerHost)
            // A null sensitive is written as false, which is the same value fromJson produces for
            // a missing key.
            put("sensitive", sensitive ?: false)
        }

        override fun toString() = "RecordingSettings(ok=$enabled, writerHost=$writerHost, sensitive=$sensitive)"
    }

    /**
     * Uses the same ok and writerHost layout as RecordingSettings, without the sensitive flag.
     * Both keys are required when parsing.
     */
    data class AnalyticsSettings(val enabled: Boolean, val writerHost: String) : JsonSerializable {

        companion object : JsonParser<AnalyticsSettings> {
            private val FIELDS = listOf(
                FieldSpec("ok", false),
                FieldSpec("writerHost", false)
            )

            val fields: List<FieldSpec>
                get() = FIELDS

            override fun fromJson(json: JSONObject) = AnalyticsSettings(
                enabled = json.getBoolean("ok"),
                writerHost = json.getString("writerHost")
            )
        }

        override fun toJson(): JSONObject = JSONObject().apply {
            put("ok", enabled)
            put("writerHost", writerHost)
        }

        override fun toString() = "AnalyticsSettings(ok=$enabled, writerHost=$writerHost)"
    }

    data class SdkOptions(
        val storeGroup: String,
        val mobileFramerate: Int,
        val mobileBitrate: Int,
        val mobileTargetHeight: Int,
        val maxRecordDuration: Int,
        val mobileData: Boolean,
        val recordNetwork: Boolean,
        val canSwitchRenderingMode: Boolean,
        val mobileRenderingMode: String?
    ) : JsonSerializable {

        companion object : JsonParser<SdkOptions> {
            private val FIELDS = listOf(
                FieldSpec("storeGroup", false),
                FieldSpec("mobileFramerate", false),
                FieldSpec("mobileBitrate", false),
                FieldSpec("mobileTargetHeight", false),
                FieldSpec("maxRecordDuration", false),
                FieldSpec("mobileData", false),
                FieldSpec("recordNetwork", false),
                FieldSpec("canSwitchRenderingMode", true),
                FieldSpec("mobileRenderingMode", true)
            )

            val fields: List<FieldSpec>
                get() = FIELDS

            /**
             * storeGroup, mobileData and the four numeric keys are required and throw when
             * missing. recordNetwork defaults to false and canSwitchRenderingMode defaults to true
             * when absent.
             */
            override fun fromJson(json: JSONObject) = SdkOptions(
                storeGroup = json.getString("storeGroup"),
                mobileFramerate = json.getInt("mobileFramerate"),
                mobileBitrate = json.getInt("mobileBitrate"),
                mobileTargetHeight = json.getInt("mobileTargetHeight"),
                maxRecordDuration = json.getInt("maxRecordDuration"),
                mobileData = json.getBoolean("mobileData"),
                recordNetwork = json.optBoolean("recordNetwork", false),
                canSwitchRenderingMode = json.optBoolean("canSwitchRenderingMode", true),
                mobileRenderingMode = parseMobileRenderingMode(json)
            )

            // A literal "null" string is treated as no rendering mode
            private fun parseMobileRenderingMode(obj: JSONObject): String? {
                // org.json returns the text "null" for a JSON null value, so
                // {"mobileRenderingMode": null} yields the string "null" here. A missing key
                // yields the null fallback directly.
                val modeName = obj.optString("mobileRenderingMode", null)
                return if (modeName != "null") modeName else null
            }
        }

        override fun toJson(): JSONObject = JSONObject().apply {
            put("storeGroup", storeGroup)
            put("mobileFramerate", mobileFramerate)
            put("mobileBitrate", mobileBitrate)
            put("mobileTargetHeight", mobileTargetHeight)
            put("maxRecordDuration", maxRecordDuration)
            put("mobileData", mobileData)
            put("recordNetwork", recordNetwork)
            put("canSwitchRenderingMode", canSwitchRenderingMode)
            // put with a null value removes the key in org.json, so a null mode is left out of the
            // output rather than written as JSON null.
            put("mobileRenderingMode", mobileRenderingMode)
        }

        override fun toString() = "SDKOptions(storeGroup=$storeGroup, mobileFramerate=$mobileFramerate, " +
            "mobileBitrate=$mobileBitrate, mobileTargetHeight=$mobileTargetHeight, " +
            "maxRecordDuration=$maxRecordDuration, mobileData=$mobileData, " +
            "recordNetwork=$recordNetwork, canSwitchRenderingMode=$canSwitchRenderingMode, " +
            "mobileRenderingMode=$mobileRenderingMode)"
    }

    /**
     * The false defaults apply to direct construction, and fromJson uses the same defaults for
     * keys missing from the JSON.
     */
    data class Consent(val ip: Boolean = false, val api: Boolean = false, val forms: Boolean = false) : JsonSerializable {

        companion object : JsonParser<Consent> {
            private val FIELDS = listOf(
                FieldSpec("ip", true),
                FieldSpec("api", true),
                FieldSpec("forms", true)
            )

            val fields: List<FieldSpec>
                get() = FIELDS

            /**
             * All three keys are optional, and a missing or non-boolean value becomes false.
             */
            override fun fromJson(json: JSONObject) = Consent(
                ip = json.optBoolean("ip", false),
                api = json.optBoolean("api", false),
                forms = json.optBoolean("forms", false)
            )
        }

        override fun toJson() = JSONObject().apply {
            put("ip", ip)
            put("api", api)
            put("forms", forms)
        }

        override fun toString() = "Consent(ip=$ip, api=$api, forms=$forms)"
    }

    override fun toJson() = JSONObject().apply {
        // ok is written from the base-class flag, the counterpart of setOk in fromJson.
        put("ok", isOk())
        // A null visitorId drops the vid key because put with null removes it. putOpt on the next
        // line likewise skips a null visitorUrl.
        put("vid", visitorId)
        putOpt("visitorUrl", visitorUrl)
        // Absent recording or analytics settings leave their keys out of the output, and fromJson
        // reads them back as null through optJSONObject.
        put("recording", recording?.toJson())
        put("analytics", analytics?.toJson())
        put("options", options.toJson())
        put("consent", consent.toJson())
    }

    /**
     * False when recording settings are absent, so callers need no null check.
     */
    val isRecordingEnabled
        get() = recording?.enabled ?: false

    override fun toString() = "CheckResponse(vid=$visitorId, visitorUrl=$visitorUrl, recording=$recording, " +
        "analytics=$analytics, options=$options, consent=$consent)"

    companion object : JsonParser<CheckResponse> {
        override fun fromJson(json: JSONObject): CheckResponse {
            // optJSONObject returns null when the key is missing or does not hold an object, which
            // selects the null branch below.
            val recordingJson = json.optJSONObject("recording")
            val analyticsJson = json.optJSONObject("analytics")

            // options and consent go through getJSONObject, which throws when either is missing,
            // so the whole parse fails instead of producing defaults. An exception from a nested
            // parser propagates the same way.
            return CheckResponse(
                visitorId = json.optString("vid", null),
                visitorUrl = json.optString("visitorUrl", null),
                recording = if (recordingJson != null) RecordingSettings.fromJson(recordingJson) else null,
                analytics = if (analyticsJson != null) AnalyticsSettings.fromJson(analyticsJson) else null,
                options = SdkOptions.fromJson(json.getJSONObject("options")),
                consent = Consent.fromJson(json.getJSONObject("consent"))
            ).apply {
                // ok is not a constructor parameter, so it is set on the built instance. A missing
                // ok key leaves the response marked as not ok.
                setOk(json.optBoolean("ok", false))
            }
        }
    }
}
