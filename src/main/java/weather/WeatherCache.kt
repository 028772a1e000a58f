package weather

import core.Clock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonLoadTask
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.server.YoServer

/** The current weather of a place; sky is the index of its icon from ResourceIds.iconBase(). */
class Weather(val temperature: Int, val sky: Int, private val time: Long) {
    /** False once the weather is older than half an hour. */
    val isUpdated: Boolean
        get() = Clock.now() - time < MAX_AGE_MS

    companion object {
        const val MAX_AGE_MS = 30 * 60 * 1000L
    }
}

/**
 * Weather by location id, loaded from the weather server. updates fires the id of each load that
 * ends, with weather or with an error.
 */
class WeatherCache {
    val updates = Signal<String>()
    private val weathers = HashMap<String, Weather>()
    private val loads = HashMap<String, JsonLoadTask>()
    private val errors = HashSet<String>()

    /** Forgets the failed loads, so that they are tried again. */
    fun refresh() {
        errors.clear()
    }

    fun isLoading(locationId: String) = locationId in loads

    fun hasError(locationId: String) = locationId in errors

    fun get(locationId: String): Weather? = weathers[locationId]

    fun invalidate(locationId: String) {
        weathers.remove(locationId)
        errors.remove(locationId)
    }

    fun startLoading(locationId: String) {
        if (locationId in loads) return
        val task = object : JsonLoadTask("${YoServer.weatherServerUrl}/weather?id=$locationId") {
            override fun onLoad(json: JsonElement) {
                val o = json.jsonObject
                val temperature = checkNotNull(JsonUtils.getString(o, "temperature")).toInt()
                weathers[locationId] = Weather(temperature, checkNotNull(JsonUtils.getString(o, "sky")).toInt(), Clock.now())
            }
        }
        task.onFinishSignal.add(EventListener {
            loads.remove(locationId)
            if (task.error != null) errors.add(locationId) else errors.remove(locationId)
            updates.fire(locationId)
        })
        loads[locationId] = task
        task.start()
    }

    fun clear() {
        loads.values.forEach { it.cancel() }
        loads.clear()
        weathers.clear()
        errors.clear()
    }
}
