/*
 * Keeps tile data in one shared map, keyed by a string built from each tile's coordinates, scale
 * and layer, and clears it on a keep-time schedule. setKeepTime and setInitTime define the window.
 * clearWhenExpired then either clears at once or starts a timer whose tick clears everything and
 * stops that timer.
 */
package tiles.cache

import cache.Cache
import clock.Clock
import logging.Log
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import tile.TileParams
import timer.Timer

object TileCache : TileStore {
    interface Condition {
        fun matches(tileData: TileData): Boolean
    }

    private var initTime: Long = 0L
    private var keepTime: Long = 0L // ms
    private val cache = Cache<String, TileData>()
    private var clockTimer: Timer? = null
    private val timerListener = EventListener<Event> {
        clearCache()
    }

    @JvmStatic
    fun getCache(): Cache<String, TileData> = cache

    @JvmStatic
    fun buildKey(tileParams: TileParams): String = with(tileParams) {
        x.toString() + '_' +
            y.toString() + '_' +
            zoom.toString() + '_' +
            scale.toString() + '_' +
            layer.source.name + '_' +
            layer.id

    }
    override fun get(params: TileParams): TileData? {
        val key = buildKey(params)
        return cache.get(key)
    }

    override fun put(tileData: TileData) {
        val key = buildKey(tileData.params)
        cache.put(key, tileData)
    }

    override fun remove(tileParams: TileParams) {
        val key = buildKey(tileParams)
        cache.remove(key)
    }

    fun cancelClear() {
        Log.debug("TileCacheImpl", "cancelClear")
        clockTimer?.let {
            Log.debug("TileCacheImpl", "cancelClear: stopping timer")
            it.stop()
            it.onTick.remove(timerListener)
            clockTimer = null
        }
    }

    fun clearCache() {
        Log.debug("TileCacheImpl", "clearCacheAndCancelTimer: items=${cache.size()}")
        // Stops and detaches any pending timer first, so a timer-triggered clear also drops its
        // own timer reference.
        cancelClear()

        cache.clear()
    }

    fun clearWhenExpired() {
        // Example: with keepTime 60000 and initTime 20000 ms ago, left is 40000 and the timer
        // fires in 40 s. A negative dt, meaning initTime is in the future, waits the full
        // keepTime.
        val dt = Clock.now() - initTime
        val left = keepTime - dt
        if (left <= 0) {
            Log.debug("TileCacheImpl", "clearWhenExpired: clearing now ...")
            clearCache()
            return
        }

        // once time has passed since init, wait only for the rest of the keep time
        val cacheTime = if (dt > 0) left else keepTime
        Log.debug("TileCacheImpl", "clearWhenExpired: clear after ${cacheTime/1000} sec")
        val timer = Timer(cacheTime, 1)
        clockTimer = timer
        timer.onTick.add(timerListener)
        timer.start()
    }

    fun getInitTime(): Long = initTime

    fun size() = cache.size()

    fun removeMatching(condition: Condition) {
        // Copies the keys so the task walks a fixed set while the cache changes; entries added
        // later are not checked.
        val keys = HashSet(cache.keys())
        if (keys.isEmpty()) return
        ClearByConditionTask(keys, condition, Clock.threadController()).start()
    }

    fun setInitTime(value: Long) {
        Log.debug("TileCacheImpl", "setInitTime: initTime=$value, prev=$initTime")
        // A nonzero initTime is kept while the new value falls within keepTime of it. With
        // initTime 1000 and keepTime 5000, value 4000 keeps 1000, while value 7000 clears the
        // cache and stores 7000.
        if (initTime != 0L) {
            val cacheValid = value - initTime < keepTime
            Log.debug("TileCacheImpl", "setInitTime: cache valid=$cacheValid")
            if (!cacheValid) {
                clearCache()
            } else {
                return
            }
        }
        initTime = value
    }

    fun setKeepTime(value: Long) {
        Log.debug("TileCacheImpl", "setTileCacheKeepTime: ${value/1000}")
        keepTime = value
    }
}
