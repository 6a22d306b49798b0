/*
 * Describes the active network and converts it to and from JSON under the keys connection_type and
 * metered. current asks ConnectivityManager through the context that ContextExtractorUtil finds.
 * toJson and fromJson read and write the same two keys.
 */
package app.sdk.recorder.lib.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import app.storage.file.ContextExtractorUtil
import org.json.JSONObject

/**
 * The device's network connection: its type ("wifi", "cellular", "ethernet", "other" or "none")
 * and whether it is metered.
 */
data class ConnectionInfo(val type: String, val metered: Boolean) : JsonSerializable {

    override fun toJson(): JSONObject = JSONObject().apply {
        put(TYPE, type)
        put(METERED, metered)
    }

    companion object : JsonParser<ConnectionInfo> {
        private const val TYPE = "connection_type"
        private const val METERED = "metered"

        /** The connection that the app's traffic goes through now. */
        fun current(): ConnectionInfo {
            val manager = ContextExtractorUtil.appContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network, or no capabilities known for it, the result is "none" and
            // not metered.
            val capabilities = manager.activeNetwork?.let { manager.getNetworkCapabilities(it) }
                ?: return ConnectionInfo("none", false)
            // The first match wins, so a network with both Wi-Fi and cellular transports counts as
            // "wifi".
            val type = when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
            // Whether the network is metered comes from the manager, not from the capabilities
            // read above.
            return ConnectionInfo(type, manager.isActiveNetworkMetered)
        }

        /**
         * getString and getBoolean throw JSONException when either key is missing.
         */
        override fun fromJson(json: JSONObject) = ConnectionInfo(json.getString(TYPE), json.getBoolean(METERED))
    }
}
