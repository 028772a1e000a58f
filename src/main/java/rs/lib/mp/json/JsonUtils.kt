package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object JsonUtils {
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    /** The value of a string, number or boolean field; null when missing or null. */
    fun getString(o: JsonObject, key: String): String? {
        val value = o[key] as? JsonPrimitive ?: return null
        return if (value is JsonNull) null else value.content
    }
}
