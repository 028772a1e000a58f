/*
 * Runs as a Task on the given thread controller, removing from TileCache each snapshot key's tile
 * that the condition matches and logging how many were removed.
 */
package tiles.cache

import logging.Log
import rs.lib.mp.task.Task
import thread.ThreadController

class ClearByConditionTask(private val keys: Set<String>, private val condition: TileCache.Condition, parentDispatcher: ThreadController): Task(parentDispatcher) {
    override fun doRun() {
        var total = 0

        for (key in keys) {
            // Keys evicted since the snapshot was taken are skipped.
            val tileData = TileCache.getCache().get(key) ?: continue
            if (!condition.matches(tileData)) continue
            TileCache.remove(tileData.params)
            total++
        }

        Log.info("TileCacheImpl", "removed $total items")
    }

}
