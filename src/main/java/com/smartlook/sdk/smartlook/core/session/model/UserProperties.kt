package com.smartlook.sdk.smartlook.core.session.model

import org.json.JSONObject

/**
 * Properties of the app's user: mutable ones take each new value, immutable ones keep their first.
 */
class UserProperties {

    /** The two property sets as JSON. */
    class JSONObjectPair(val mutableProperties: JSONObject, val immutableProperties: JSONObject)

    private val mutableProperties = JSONObject()
    private val immutableProperties = JSONObject()

    @JvmOverloads
    fun put(key: String, value: String, immutable: Boolean = false) = apply {
        (if (immutable) immutableProperties else mutableProperties).put(key, value)
    }

    fun toJSONObjectPair() = JSONObjectPair(JSONObject(mutableProperties.toString()), JSONObject(immutableProperties.toString()))
}
