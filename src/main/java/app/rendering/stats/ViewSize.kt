/*
 * Carries a view's width and height as a mutable pair that compares by value and converts to and
 * from JSON under the keys width and height. A value of -1 in either field means the size is
 * unknown, both from the no-arg constructor and from parsing.
 */
package app.rendering.stats

import app.core.schema.FieldSpec
import app.core.json.JsonParser
import app.core.json.JsonSerializable
import org.json.JSONObject

class ViewSize(
    var width: Int,
    var height: Int

) : JsonSerializable {

    // -1 marks a size that is not known yet
    constructor() : this(-1, -1)

    override fun equals(other: Any?): Boolean {
        return if (other != null && other is ViewSize) {
            other.width == width && other.height == height
        } else false
    }

    /**
     * For example, 10x20 hashes to 330 and 20x10 to 630; since both fields are mutable, changing
     * one after use as a map key breaks lookups.
     */
    override fun hashCode(): Int {
        return 31 * width + height
    }

    override fun toJson(): JSONObject {
        val result = JSONObject()
        result.put("width", width)
        result.put("height", height)

        return result
    }



    companion object : JsonParser<ViewSize> {

        private val fieldDescriptors: List<FieldSpec> = listOf(
            FieldSpec("width", false),
            FieldSpec("height", false))

        fun getFields(): List<FieldSpec> {
            return fieldDescriptors
        }

        /**
         * Absent keys, or values optInt cannot read as numbers, become -1 instead of throwing.
         */
        override fun fromJson(json: JSONObject): ViewSize {
            val width = json.optInt("width", -1)
            val height = json.optInt("height", -1)

            return ViewSize(width, height)
        }

    }


}
