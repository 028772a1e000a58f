package app

import android.os.Looper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import places.LocationStubServer
import places.WeatherStubServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

/** Starts the model on empty storage with the stub location and weather servers. */
class StubServers {
    val location = LocationStubServer().start()
    val weather = WeatherStubServer().start()

    init {
        YoModel.init(RuntimeEnvironment.getApplication())
        YoServer.locationServerUrl = location.url
        YoServer.weatherServerUrl = weather.url
    }

    fun stop() {
        location.stop()
        weather.stop()
    }
}

/** Runs the main looper, 10 ms at a time, until the condition holds: loads finish on other threads. */
fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("Timed out")
}
