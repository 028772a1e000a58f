package yo.lib.mp.model.location

import rs.lib.mp.event.EventListener
import yo.lib.mp.model.Settings
import yo.lib.mp.model.YoModel

/**
 * Recent and favorite locations (favorites first, in the user's order), the selected one and the
 * home. Changes are written to the settings by apply().
 */
class LocationManager(private val settings: Settings, private val defaultHomeId: String) {
    private val recents = ids("recents").toMutableList()
    private val favorites = ids("favorites").toMutableSet()
    private var changed = false

    val recentLocations: List<String>
        get() = recents
    var selectedId: String = settings.getString("selectedId") ?: "#home"
        set(value) = change { field = value }
    var fixedHomeId: String? = settings.getString("fixedHomeId")
        set(value) = change { field = value }
    var isGeoLocationEnabled: Boolean = settings.has("geoLocationEnabled")
        set(value) = change { field = value }
    var lastGeoLocationId: String? = settings.getString("lastGeoLocationId")
        private set
    var ipLocationInfo: IpLocationInfo? = settings.getString("ipLocationId")?.let(::IpLocationInfo)
        private set
    val geoLocationMonitor = GeoLocationMonitor(YoModel.context)

    private fun ids(key: String) = settings.getString(key)?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()

    private fun change(block: () -> Unit) {
        block()
        changed = true
    }

    /** "#home" gives the home's id. */
    fun resolveId(id: String?): String? = if (id == "#home") resolveHomeId() else id?.let(LocationId::normalizeId)

    /** The last geolocation while it is on, else the fixed home, else the default home. */
    fun resolveHomeId(): String = (if (isGeoLocationEnabled) lastGeoLocationId else null) ?: fixedHomeId ?: defaultHomeId

    fun hasRecent(id: String?) = resolveId(id) in recents

    fun addRecent(position: Int, id: String) = change {
        recents.remove(id)
        recents.add(position.coerceIn(0, recents.size), id)
    }

    fun removeRecent(id: String) = change {
        recents.remove(id)
        favorites.remove(id)
    }

    fun swapRecents(a: String, b: String) = change {
        val i = recents.indexOf(a)
        val j = recents.indexOf(b)
        if (i >= 0 && j >= 0) java.util.Collections.swap(recents, i, j)
    }

    fun moveToTop(id: String) = addRecent(0, id)

    fun isFavorite(id: String?) = resolveId(id) in favorites

    /** A new favorite goes after the other favorites; a former one goes first among the plain recents. */
    fun setFavorite(id: String, favorite: Boolean) = change {
        recents.remove(id)
        if (favorite) favorites.add(id) else favorites.remove(id)
        recents.add(recents.count { it in favorites }, id)
    }

    /**
     * The place found at the device's position (its info already stored by LocationInfoDownloadTask)
     * becomes home; a fixed home follows it while geolocation is off.
     */
    fun selectHomeLocation(info: LocationInfo) {
        lastGeoLocationId = info.id
        if (!isGeoLocationEnabled) fixedHomeId = info.id
        invalidate()
        apply()
    }

    /** Asks the location server for the place of this device's IP. */
    fun detectIpLocation() {
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest("ip"))
        task.onFinishSignal.add(EventListener {
            val info = task.info ?: return@EventListener
            ipLocationInfo = IpLocationInfo(info.id)
            settings.setString("ipLocationId", info.id)
        })
        task.start()
    }

    fun invalidate() {
        changed = true
    }

    fun apply() {
        if (!changed) return
        changed = false
        settings.setString("recents", recents.joinToString(","))
        settings.setString("favorites", favorites.joinToString(","))
        settings.setString("selectedId", selectedId)
        fixedHomeId?.let { settings.setString("fixedHomeId", it) } ?: settings.remove("fixedHomeId")
        lastGeoLocationId?.let { settings.setString("lastGeoLocationId", it) }
        if (isGeoLocationEnabled) settings.setString("geoLocationEnabled", "true") else settings.remove("geoLocationEnabled")
    }
}
