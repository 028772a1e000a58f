/*
 * Gets places from the location server and from the device. A download stores the parsed place in
 * LocationInfoCollection, and the monitor reads the last known position. The request task joins
 * the two: it turns the position into a "geo:" request and finishes with the place or with an
 * error.
 */
package yo.lib.mp.model.location

import android.content.Context
import android.location.Location
import core.Clock
import java.net.URLEncoder
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonLoadTask
import rs.lib.mp.task.Task
import yo.lib.mp.model.server.YoServer

/** Fetches a place's info from the location server into LocationInfoCollection. */
class LocationInfoDownloadTask(val request: ServerLocationInfoRequest) :
    JsonLoadTask("${YoServer.locationServerUrl}/info?id=${URLEncoder.encode(request.id, "UTF-8")}") {
    var info: LocationInfo? = null
        private set

    /**
     * The place is stored before info is set, so finish listeners also find it in the collection.
     * A missing required field makes fromJson throw.
     */
    override fun onLoad(json: JsonElement) {
        val info = LocationInfo.fromJson(json)
        LocationInfoCollection.put(info)
        this.info = info
    }
}

/** The device's position from Android's location service. */
class GeoLocationMonitor(private val context: Context) {
    val position: Location?
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            return try {
                // Tries GPS first, then the network provider; either one gives null when it has no
                // cached fix.
                manager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
                    ?: manager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
            } catch (e: SecurityException) {
                // Without location permission the call throws SecurityException, which is reported
                // as no position.
                null
            }
        }
}

/** Finds the place at the device's position; fails after timeoutMs. */
class GeoLocationRequestTask(private val monitor: GeoLocationMonitor) : Task() {
    var locationInfo: LocationInfo? = null
        private set
    var timeoutMs = 0L
    override val isAsync = true

    override fun doRun() {
        // When no position is known, doRun throws before any download starts.
        val position = monitor.position ?: throw IllegalStateException("The device's position is unknown")
        // Latitude 38.7 and longitude -9.1 give the id "geo:38.7,-9.1", which is URL-encoded into
        // the request.
        val download = LocationInfoDownloadTask(ServerLocationInfoRequest("geo:${position.latitude},${position.longitude}"))
        val timeout = {
            download.cancel()
            fail(RsError("Location request timed out"))
        }
        // A timeoutMs of 0, the default, sets no timeout.
        if (timeoutMs > 0) Clock.handler.postDelayed(timeout, timeoutMs)
        download.onFinishSignal.add(EventListener {
            // Removing the timeout first keeps it from failing a task that has already finished.
            Clock.handler.removeCallbacks(timeout)
            val error = download.error
            if (error != null) {
                fail(error)
            } else {
                locationInfo = download.info
                done()
            }
        })
        download.start()
    }
}
