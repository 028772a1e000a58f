/*
 * Plain value holders that name one map tile and the layer it belongs to.
 */
package tile

class TileSource(val name: String)

class TileLayer(val id: String, val source: TileSource)

class TileParams(val x: Int, val y: Int, val zoom: Int, val scale: Float, val layer: TileLayer)
