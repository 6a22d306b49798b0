/*
 * Converts lists to JSON arrays through each item's toJson, and reads arrays back by index.
 */
package app.utils.extensions

import app.core.json.JsonSerializable
import org.json.JSONArray
import org.json.JSONObject

fun List<JsonSerializable>.toJsonArray(): JSONArray = JSONArray().also { array -> forEach { array.put(it.toJson()) } }

/**
 * getJSONObject throws JSONException on any entry that is not an object.
 */
fun JSONArray.toList(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun JSONArray.toStringList(): List<String> = (0 until length()).map { getString(it) }
