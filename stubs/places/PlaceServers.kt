/*
 * Stand-ins for the location server and the weather server, which lie outside the project. Both
 * answer from the small data file places.json on 127.0.0.1, on a free port.
 */
package places

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.json.JsonUtils

/**
 * Serves JSON answers from the bundled places.json over HTTP on loopback, on a port the system
 * picks when the server is created, so url is known before start. start sends every path to one
 * handler, which decodes the query into a map, asks the subclass's answer and sends its text with
 * 200, or a not-found body with 404 when answer gives null.
 */
abstract class PlaceServer {
    protected val places: List<JsonObject> = JsonUtils.parse(
        checkNotNull(javaClass.getResourceAsStream("/places/places.json")).bufferedReader().use { it.readText() }
    ).jsonArray.map { it.jsonObject }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Answers a GET of the path with its query parameters; null is "not found". */
    protected abstract fun answer(path: String, query: Map<String, String>, exchange: HttpExchange): String?

    fun start() = apply {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val body = answer(exchange.requestURI.path, query, exchange)
            val bytes = (body ?: "{\"error\": \"not found\"}").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    protected fun place(id: String?) = places.find { JsonUtils.getString(it, "geoname_id") == id }

    protected fun field(place: JsonObject, key: String) = checkNotNull(JsonUtils.getString(place, key))
}

/** search: places whose name starts with q; info: a place by id, "ip" (the caller's) or "geo:lat,lon" (the nearest). */
class LocationStubServer : PlaceServer() {
    override fun answer(path: String, query: Map<String, String>, exchange: HttpExchange): String? = when (path) {
        "/search" -> {
            val q = query["q"].orEmpty().lowercase()
            JsonArray(places.filter { field(it, "name").lowercase().startsWith(q) }.take(query["limit"]?.toInt() ?: 30).map {
                JsonObject(mapOf(
                    "geoname_id" to JsonPrimitive(field(it, "geoname_id")),
                    "value" to JsonPrimitive(field(it, "name") + ", " + field(it, "region")),
                    "feature_code" to JsonPrimitive(field(it, "feature_code"))
                ))
            }).toString()
        }
        "/info" -> {
            val id = query["id"].orEmpty()
            val place = when {
                id == "ip" -> places.find { JsonUtils.getString(it, "ip") == exchange.remoteAddress.address.hostAddress }
                id.startsWith("geo:") -> {
                    val (lat, lon) = id.removePrefix("geo:").split(",").map { it.toDouble() }
                    places.minBy { Math.hypot(it.getValue("lat").jsonPrimitive.double - lat, it.getValue("lon").jsonPrimitive.double - lon) }
                }
                else -> place(id)
            }
            place?.let { p -> JsonObject(p.filterKeys { it in setOf("geoname_id", "name", "region", "time_zone") }).toString() }
        }
        else -> null
    }
}

/** weather: the temperature and sky of a place by id. */
class WeatherStubServer : PlaceServer() {
    override fun answer(path: String, query: Map<String, String>, exchange: HttpExchange): String? {
        if (path != "/weather") return null
        val place = place(query["id"]) ?: return null
        return JsonObject(mapOf("temperature" to place.getValue("temperature"), "sky" to place.getValue("sky"))).toString()
    }
}
