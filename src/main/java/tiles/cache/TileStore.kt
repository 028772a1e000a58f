/*
 * A store of tile bytes, keyed by each tile's parameters.
 */
package tiles.cache

import tile.TileParams

interface TileStore {
    fun get(params: TileParams): TileData?

    fun put(tileData: TileData)

    fun remove(tileParams: TileParams)
}

class TileData(val params: TileParams, val content: ByteArray)
