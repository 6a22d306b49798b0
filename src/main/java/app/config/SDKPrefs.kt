package app.config

import android.content.Context
import android.content.SharedPreferences
import app.storage.file.ContextExtractorUtil
import app.storage.file.FileStore.FolderSize
import org.json.JSONObject

/**
 * The SDK's stored settings, kept in the app's SharedPreferences.
 */
class SDKPrefs(private val preferences: SharedPreferences) {

    private var consistencyChecked = false

    fun getString(key: String): String? = preferences.getString(key, null)

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun getBoolean(key: String, default: Boolean) = preferences.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun putSessionId(sessionId: String, sessionKey: String?) = putString(keyOf(SdkState.SessionProvider.SESSION_ID, sessionKey), sessionId)

    fun putVisitorId(visitorId: String, sessionKey: String?) = putString(keyOf(VISITOR_ID, sessionKey), visitorId)

    /** Writes what was put so far to disk at once. */
    fun save() = preferences.edit().commit()

    internal fun getCachedFolderSize(): FolderSize? = getString(FOLDER_SIZE)?.let { FolderSize.fromJson(JSONObject(it)) }

    internal fun saveFolderSize(folderSize: FolderSize) = putString(FOLDER_SIZE, folderSize.toJson().toString())

    /** Drops the cached size, so the next read measures the folder again. */
    internal fun clearFolderSize() = putString(FOLDER_SIZE, null)

    /** The consistency of prefs and files is checked once in each run of the app. */
    fun isCheckPending() = !consistencyChecked

    fun markConsistencyChecked() {
        consistencyChecked = true
    }

    /** The stored values are consistent while each stored JSON value can still be read. */
    fun isConsistent() = JSON_KEYS.all { key ->
        getString(key)?.let { runCatching { JSONObject(it) }.isSuccess } ?: true
    }

    fun clearAll() = preferences.edit().clear().commit()

    private fun keyOf(key: String, sessionKey: String?) = if (sessionKey == null) key else "${key}_$sessionKey"

    companion object {
        private const val FILE_NAME = "sdk_prefs"
        private const val VISITOR_ID = "visitor_id"
        private const val FOLDER_SIZE = "folder_size"
        private val JSON_KEYS = listOf(FOLDER_SIZE, "session_store", "init_response", "mutable_user_properties", "immutable_user_properties")

        val prefs: SDKPrefs by lazy {
            SDKPrefs(ContextExtractorUtil.appContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE))
        }
    }
}
