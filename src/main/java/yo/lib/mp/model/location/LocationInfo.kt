package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.YoModel

class LocationInfo(val id: String, val name: String, val region: String?, val timeZone: String) {
    fun formatTitle(): String = if (region.isNullOrEmpty()) name else "$name, $region"

    fun toJson() = JsonObject(
        mapOf(
            "geoname_id" to JsonPrimitive(id), "name" to JsonPrimitive(name),
            "region" to JsonPrimitive(region), "time_zone" to JsonPrimitive(timeZone)
        )
    )

    companion object {
        /** Reads the location server's info of a place. */
        fun fromJson(json: JsonElement): LocationInfo {
            val o = json.jsonObject
            return LocationInfo(
                checkNotNull(JsonUtils.getString(o, "geoname_id")), checkNotNull(JsonUtils.getString(o, "name")),
                JsonUtils.getString(o, "region"), checkNotNull(JsonUtils.getString(o, "time_zone"))
            )
        }
    }
}

/** The infos of the places the app knows, kept with the settings. */
object LocationInfoCollection {
    private const val KEY = "locationInfos"
    private val infos = LinkedHashMap<String, LocationInfo>()

    fun load(defaultHome: LocationInfo) {
        infos.clear()
        infos[defaultHome.id] = defaultHome
        val stored = YoModel.getSettings().getString(KEY) ?: return
        JsonUtils.parse(stored).jsonObject.values.map(LocationInfo::fromJson).forEach { infos[it.id] = it }
    }

    fun get(id: String): LocationInfo = getOrNull(id) ?: throw IllegalStateException("No info for location $id")

    fun getOrNull(id: String): LocationInfo? = infos[YoModel.locationManager.resolveId(id)]

    fun put(info: LocationInfo) {
        infos[info.id] = info
        YoModel.getSettings().setString(KEY, JsonObject(infos.mapValues { it.value.toJson() }).toString())
    }
}

object LocationId {
    /** Drops white space and a "gn:" prefix from a geoname id. */
    fun normalizeId(id: String): String = id.trim().removePrefix("gn:")
}

/** What the location server is asked for: a place's id, "ip" for this device's IP or "geo:lat,lon". */
class ServerLocationInfoRequest(val id: String) {
    var clientItem: String? = null
}

class IpLocationInfo(val locationId: String?)
