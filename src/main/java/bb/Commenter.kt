/*
 * Models the comment server's users and comments and parses them from JSON objects. fromJson
 * throws when a required field is missing, and fills defaults for the others. Commenter can also
 * write itself back out as a JSON string.
 */
package bb

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.json.JsonUtils

class Commenter(val name: String, val hex: String = "", val isModerator: Boolean = false) {
    fun toJson(): String = JsonObject(
        mapOf("name" to JsonPrimitive(name), "hex" to JsonPrimitive(hex), "isModerator" to JsonPrimitive(isModerator))
    ).toString()

    /**
     * Prints as the plain name.
     */
    override fun toString() = name

    companion object {
        fun fromJson(json: JsonElement): Commenter {
            val o = json.jsonObject
            return Commenter(
                checkNotNull(JsonUtils.getString(o, "name")), JsonUtils.getString(o, "hex") ?: "",
                o["isModerator"]?.jsonPrimitive?.boolean ?: false
            )
        }
    }
}

/** A comment as the server sends it; a root comment's parentHex is "root". */
class Comment(val hex: String, val parentHex: String, val commenterHex: String, val message: String, val timestamp: Long, val state: Int) {
    companion object {
        fun fromJson(json: JsonElement): Comment {
            val o = json.jsonObject
            return Comment(
                checkNotNull(JsonUtils.getString(o, "hex")), checkNotNull(JsonUtils.getString(o, "parentHex")),
                checkNotNull(JsonUtils.getString(o, "commenterHex")), JsonUtils.getString(o, "message") ?: "",
                JsonUtils.getString(o, "timestamp")?.toLong() ?: 0L, JsonUtils.getString(o, "state")?.toInt() ?: 0
            )
        }
    }
}

/**
 * Holds the parsed lists together with the reply's count and moderator flag.
 */
class CommentListResponse(val comments: List<Comment>, val commenters: List<Commenter>, val count: Int, val isModerator: Boolean)
