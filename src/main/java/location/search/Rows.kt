/*
 * Row models that the location search controller hands to the screen: location rows, ad rows that
 * carry an ad unit id, the result of a selection, and a once-a-minute ticker.
 */
package location.search

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import timer.Timer
import weather.Weather

open class ListItem {
    var isHome = false
    var isUpdating = false
    var isRecent = false
}

class LocationItem(var id: String) : ListItem() {
    /**
     * These are the same seven names as items.AdItem.IconType, and MainActivity maps between the
     * two enums by name.
     */
    enum class Type {
        MY_LOCATION, NEAR_ME, NONE, DRAG_HANDLE, FAVORITE, RECENT, AIRPORT
    }

    var type = Type.NONE
    var name = ""
    var hint: String? = null
    var isDeletable = false
    var isMovable = false
    var isDraggable = false
    var isFavorite = false
    var isSearchable = false
    var showActions = false
    var actionLabel: String? = null
    var actionType = Type.NONE
    var weather: Weather? = null
    var isWeatherLoading = false
    var timeText: String? = null

    override fun toString() = "LocationItem($id, $name)"
}

class AdItem(val adUnitId: String) : ListItem()

class LocationSelection(val id: String?, val isHome: Boolean, val recentsChanged: Boolean) {
    var isFromRemote = false
}

/** Fires source once a minute while running, so that the rows' times are refreshed. */
class RecentsListener {
    val source = Signal<Any>()
    var isRunning = false
        private set
    /**
     * Each timer tick fires source with Unit through Signal.fire().
     */
    private val timer = Timer(PERIOD_MS, 0).apply { onTick.add(EventListener { source.fire() }) }

    fun start() {
        isRunning = true
        timer.start()
    }

    fun stop() {
        isRunning = false
        timer.stop()
    }

    companion object {
        /**
         * 60,000 ms is one minute.
         */
        const val PERIOD_MS = 60_000L
    }
}
