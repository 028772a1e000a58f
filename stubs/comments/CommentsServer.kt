// Stand-in for the comments server: a small working server on 127.0.0.1 that keeps its sessions,
// commenters and comments in memory and answers the calls of ab.CommentsApi. The Google and Huawei
// sign-in services are plain stand-ins inside it: a non-empty access token is accepted and names
// the commenter it signs in (the same token gives the same commenter), an empty one is refused.
package comments

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Each call is a POST of a JSON object to <url>/api/<call>. A comment unknown to getCommentInfo or
 * getCommentTree, an unknown call or a malformed request gets an HTTP error; getCommenter answers
 * commenter null for a token that is not signed in. The commenters named in [moderators] are
 * moderators. Requests are handled one at a time on the server's own thread.
 */
class CommentsServer(private val moderators: Set<String> = emptySet()) {
    private class Person(val hex: String, var name: String, val isModerator: Boolean) {
        fun toJson() = json("hex" to hex, "name" to name, "isModerator" to isModerator)
    }

    private class Post(val hex: String, val path: String, val parentHex: String, val commenterHex: String, val message: String, val timestamp: Long) {
        fun toJson() = json(
            "hex" to hex, "parentHex" to parentHex, "commenterHex" to commenterHex, "message" to message,
            "timestamp" to timestamp, "state" to 0
        )
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    // Commenter token -> hex of the commenter signed in with it (null until signed in)
    private val sessions = HashMap<String, String?>()
    private val people = HashMap<String, Person>()

    // "<provider>:<access token>" -> commenter hex, so the same token signs in the same commenter
    private val logins = HashMap<String, String>()
    private val blocked = HashSet<String>()

    // Oldest first
    private val posts = ArrayList<Post>()
    private var lastHex = 0

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/") { handle(it) }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val request = Json.parseToJsonElement(exchange.requestBody.bufferedReader().readText()).jsonObject
            answer(exchange.requestURI.path.removePrefix("/api/"), request)?.let { 200 to it } ?: (404 to null)
        } catch (e: Exception) {
            400 to null
        }
        val bytes = answer?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(call: String, q: JsonObject): JsonObject? {
        fun arg(key: String) = q.getValue(key).jsonPrimitive.content
        val me = sessions[q["commenterToken"]?.jsonPrimitive?.content]?.let(people::get)
        return when (call) {
            "createSession" -> {
                val token = UUID.randomUUID().toString().replace("-", "")
                sessions[token] = null
                json("success" to true, "commenterToken" to token)
            }
            "signInWithGoogle" -> json("success" to signIn(arg("commenterToken"), "google", arg("accessToken")))
            "signInWithHuawei" -> {
                val success = signIn(arg("commenterToken"), "huawei", arg("huaweiToken"))
                json("success" to success, "error" to if (success) null else "Huawei sign-in refused")
            }
            "getCommenter" -> json("success" to (me != null), "commenter" to me?.toJson())
            "getComments" -> {
                val page = arg("page").toInt()
                val pageSize = arg("pageSize").toInt()
                val roots = roots(arg("path")).asReversed().drop((page - 1) * pageSize).take(pageSize)
                list(roots.flatMap { listOf(it) + descendants(it.hex) }, arg("path"), me)
            }
            "getCommentInfo" -> find(arg("commentHex"))?.let { json("success" to true, "parentHex" to it.parentHex) }
            "getCommentTree" -> find(arg("parentHex"))?.takeIf { it.path == arg("path") }?.let {
                list(listOf(it) + descendants(it.hex), it.path, me)
            }
            "updateName" -> {
                val success = me != null && arg("name").isNotEmpty()
                if (success) me.name = arg("name")
                json("success" to success)
            }
            "blockCommenter" -> {
                val success = me?.isModerator == true && arg("commenterHex") in people
                if (success) blocked.add(arg("commenterHex"))
                json("success" to success)
            }
            "postComment" -> post(me, arg("path"), arg("markdown"), arg("parentHex"))
            "deleteComment" -> delete(me, arg("commentHex"))
            else -> null
        }
    }

    private fun signIn(token: String, provider: String, accessToken: String): Boolean {
        if (token !in sessions || accessToken.isEmpty()) return false
        sessions[token] = logins.getOrPut("$provider:$accessToken") {
            newHex().also { people[it] = Person(it, accessToken, accessToken in moderators) }
        }
        return true
    }

    private fun post(me: Person?, path: String, text: String, parentHex: String): JsonObject {
        val parentFound = parentHex == "root" || find(parentHex)?.path == path
        if (me == null || me.hex in blocked || !parentFound) return json("success" to false)
        val post = Post(newHex(), path, parentHex, me.hex, text, System.currentTimeMillis())
        posts.add(post)
        return json("success" to true, "commentHex" to post.hex, "comment" to post.toJson())
    }

    private fun delete(me: Person?, hex: String): JsonObject {
        val post = find(hex) ?: return json("success" to false, "message" to "No such comment")
        if (me == null || (me.hex != post.commenterHex && !me.isModerator)) {
            return json("success" to false, "message" to "Not allowed")
        }
        posts.removeAll((listOf(post) + descendants(hex)).toSet())
        return json("success" to true, "message" to "Deleted")
    }

    /** The list answer of getComments and getCommentTree. */
    private fun list(shown: List<Post>, path: String, me: Person?) = json(
        "comments" to JsonArray(shown.map { it.toJson() }),
        "commenters" to JsonArray(shown.map { it.commenterHex }.distinct().mapNotNull(people::get).map { it.toJson() }),
        "count" to roots(path).size,
        "isModerator" to (me?.isModerator == true)
    )

    private fun roots(path: String) = posts.filter { it.path == path && it.parentHex == "root" }

    /** The replies under the comment, each followed by its own, oldest first. */
    private fun descendants(hex: String): List<Post> = posts.filter { it.parentHex == hex }.flatMap { listOf(it) + descendants(it.hex) }

    private fun find(hex: String) = posts.find { it.hex == hex }

    private fun newHex() = "%08x".format(++lastHex)
}

private fun json(vararg fields: Pair<String, Any?>) = JsonObject(fields.associate { (key, value) ->
    key to when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
})
