/*
 * Sends calls to the comments server and reads its answers. Each CommentsApi method names one
 * server call and its fields. call() posts those fields as one JSON object and wraps the JSON
 * reply in ApiResponse, whose getters read fields from the reply each time they are accessed. Any
 * exception along the way, whether from the network, an HTTP error status or a reply that won't
 * parse, becomes a null result. The list calls turn the reply into a CommentListResponse built
 * with Comment.fromJson and Commenter.fromJson.
 */
package ab

import bb.Comment
import bb.CommentListResponse
import bb.Commenter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.server.YoServer

/** One answer of the comments server: the fields that the call gives. */
class ApiResponse(private val json: JsonObject) {
    /**
     * A missing success field, or one that isn't a boolean, reads as false.
     */
    val success: Boolean get() = json["success"]?.jsonPrimitive?.booleanOrNull ?: false
    val commenterToken: String? get() = JsonUtils.getString(json, "commenterToken")
    /**
     * A missing field or a JSON null gives null, so Commenter.fromJson is only called on a real
     * value.
     */
    val commenter: Commenter? get() = json["commenter"]?.takeIf { it !is JsonNull }?.let(Commenter::fromJson)
    val error: String? get() = JsonUtils.getString(json, "error")
    /**
     * Falls back to "root", the parentHex that top-level comments carry.
     */
    val parentHex: String get() = JsonUtils.getString(json, "parentHex") ?: "root"
    val commentHex: String? get() = JsonUtils.getString(json, "commentHex")
    val message: String? get() = JsonUtils.getString(json, "message")
    val comment: Comment? get() = json["comment"]?.takeIf { it !is JsonNull }?.let(Comment::fromJson)

    /**
     * Missing arrays become empty lists. count is read through getString, so a numeric 12 becomes
     * "12" and then 12, and a missing count becomes 0.
     */
    fun toCommentList() = CommentListResponse(
        json["comments"]?.jsonArray?.map(Comment::fromJson) ?: emptyList(),
        json["commenters"]?.jsonArray?.map(Commenter::fromJson) ?: emptyList(),
        JsonUtils.getString(json, "count")?.toInt() ?: 0,
        json["isModerator"]?.jsonPrimitive?.booleanOrNull ?: false
    )
}

/**
 * The comments server's HTTP client: each call POSTs its JSON to <commentsServerUrl>/api/<call>
 * and returns null when the request fails.
 */
class CommentsApi {
    fun createSession() = call("createSession")

    /**
     * This is the only call reduced to a Boolean: a failed request (null) and a reply with success
     * false both give false.
     */
    fun signInWithGoogle(token: String, accessToken: String): Boolean =
        call("signInWithGoogle", "commenterToken" to token, "accessToken" to accessToken)?.success == true

    fun signInWithHuawei(sessionToken: String, token: String) =
        call("signInWithHuawei", "commenterToken" to sessionToken, "huaweiToken" to token)

    fun getCommenter(token: String) = call("getCommenter", "commenterToken" to token)

    /**
     * Gives null when the request fails, and otherwise the parsed lists even when success is
     * false.
     */
    fun getComments(token: String, path: String, page: Int, pageSize: Int) =
        call("getComments", "commenterToken" to token, "path" to path, "page" to page, "pageSize" to pageSize)?.toCommentList()

    fun getCommentInfo(hex: String) = call("getCommentInfo", "commentHex" to hex)

    fun getCommentTree(token: String, path: String, parentHex: String) =
        call("getCommentTree", "commenterToken" to token, "path" to path, "parentHex" to parentHex)?.toCommentList()

    fun updateName(token: String, name: String) = call("updateName", "commenterToken" to token, "name" to name)

    fun blockCommenter(token: String, commenterHex: String, commentHex: String) =
        call("blockCommenter", "commenterToken" to token, "commenterHex" to commenterHex, "commentHex" to commentHex)

    fun postComment(token: String, path: String, text: String, parentHex: String) =
        call("postComment", "commenterToken" to token, "path" to path, "markdown" to text, "parentHex" to parentHex)

    fun deleteComment(token: String, hex: String) = call("deleteComment", "commenterToken" to token, "commentHex" to hex)

    private fun call(name: String, vararg params: Pair<String, Any>): ApiResponse? = try {
        // Numbers stay JSON numbers and every other value is sent as its string, so page 2 is sent
        // as 2 and path "a/b" as "a/b".
        val body = JsonObject(params.associate { (k, v) -> k to if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()) })
        val connection = URL("${YoServer.commentsServerUrl}/api/$name").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // The body is written before the reply is read. Reading inputStream throws an IOException
        // on an HTTP error status, and the catch below turns that into null.
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        connection.disconnect()
        // The reply must be a JSON object; anything else makes jsonObject throw, and the result is
        // null.
        ApiResponse(JsonUtils.parse(text).jsonObject)
    } catch (e: Exception) {
        null
    }
}
