/*
 * Drives MainActivity under Robolectric against stub location and weather servers. The tests check
 * search, selecting a result, swiping a recent away, and making the place at the device's position
 * home.
 */
package app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built along with each test instance, so every test starts the model on empty storage with
     * fresh stub servers.
     */
    private val servers = StubServers()

    @After
    fun tearDown() = servers.stop()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Rows are bound after asynchronous loads, so this waits until the holder at the position
     * exists before reading its title.
     */
    private fun title(list: RecyclerView, position: Int): String {
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.title).text.toString()
    }

    @Test
    fun searchSelectAndSwipeARecent() {
        var activity = launch()
        var list = activity.findViewById<RecyclerView>(R.id.list)
        assertEquals("Home: London, United Kingdom", title(list, 0))

        activity.findViewById<EditText>(R.id.search_field).setText("Pari")
        // The search is asynchronous, so wait until "Pari" leaves a single row titled "Paris,
        // France".
        waitFor { list.adapter!!.itemCount == 1 && title(list, 0) == "Paris, France" }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { activity.isFinishing }
        // Clicking a result stores its id as the selected one and finishes the activity.
        assertEquals("2988507", YoModel.locationManager.selectedId)

        activity = launch()
        list = activity.findViewById(R.id.list)
        // After a relaunch, the visited place shows as a recent in row 1, below the home row.
        assertEquals("Paris", title(list, 1))
        val helper = list.getItemDecorationAt(0) as ItemTouchHelper
        // The swipe callback is not exposed, so it is read from ItemTouchHelper's private field by
        // reflection and then called with a left swipe.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper)
        (callback as ItemTouchHelper.Callback).onSwiped(list.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.LEFT)
        assertEquals(1, list.adapter!!.itemCount)
        // The swiped recent is gone from both the list and the location manager.
        assertTrue(YoModel.locationManager.recentLocations.isEmpty())
    }

    @Test
    fun useCurrentLocationMakesThePlaceAtTheDevicePositionHome() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val position = Location("gps").apply { latitude = 38.7; longitude = -9.1 }
        // The granted permission and a cached GPS fix let GeoLocationMonitor return this position.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, position)
        val list = launch().findViewById<RecyclerView>(R.id.list)
        // Waits for the home row to be bound before its action button is clicked.
        title(list, 0)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.action_button).performClick()
        waitFor { title(list, 0) == "Home: Lisbon, Portugal" }
        // A fresh launch shows the same home, so the change was written to the settings.
        assertEquals("Home: Lisbon, Portugal", title(launch().findViewById(R.id.list), 0))
    }
}
