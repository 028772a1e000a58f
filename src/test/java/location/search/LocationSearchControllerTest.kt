/*
 * Drives LocationSearchController through its view lifecycle calls and user callbacks under
 * Robolectric and checks the rows in suggestionsEvent, the events it emits and the changes it
 * makes to the location manager. Location infos and search answers come over HTTP from
 * StubServers. Most tests first fill the location manager with recents through the real download
 * task and only then call onViewCreated, which builds the rows from that state; onViewStart,
 * onResume and the other callbacks are called afterwards. Signals are watched with record(). Timed
 * steps are run with idle() on the main looper, and work on other threads is awaited with waitFor.
 */
package location.search

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.os.Looper
import app.StubServers
import app.waitFor
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import location.search.LocationSearchController.ControllerState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import properties.LocationPropertiesResult
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonLoadTask
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.YoServer

/**
 * Location ids that recents() downloads; the assertions expect the stub to name them Paris,
 * Berlin, Lisbon, New York, London Heathrow Airport and Москва.
 */
private const val PARIS = "2988507"
private const val BERLIN = "2950159"
private const val LISBON = "2267057"
private const val NEW_YORK = "5128581"
private const val HEATHROW = "6296599"
private const val MOSCOW = "524901"

@RunWith(RobolectricTestRunner::class)
class LocationSearchControllerTest {
    private val servers = StubServers()
    /**
     * The controller reads and changes this same manager, so tests set recents, favorites and home
     * on it and check it after each callback.
     */
    private val lm = YoModel.locationManager
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for every test method, so each test gets its own controller
     * and stub servers.
     */
    private val c = LocationSearchController()

    /**
     * Runs after every test, even a failing one, so the controller is disposed and the servers'
     * ports are freed.
     */
    @After
    fun tearDown() {
        c.dispose()
        servers.stop()
    }

    /**
     * Returns a list that collects every value dispatched after this call, in order; earlier
     * values are not in it, so tests record right before the step they check.
     */
    private fun <T> Signal<T>.record() = mutableListOf<T>().also { list -> add(EventListener { list.add(it) }) }

    /**
     * Read again on each access, so it always shows the controller's latest row list.
     */
    private val rows get() = c.suggestionsEvent.value
    private fun row(i: Int) = rows[i] as LocationItem
    /**
     * Rows that are not LocationItems, such as an AdItem, appear as "ad", so whole row lists
     * compare as strings.
     */
    private fun names() = rows.map { (it as? LocationItem)?.name ?: "ad" }
    /**
     * Moves the main looper's clock forward by ms and runs the tasks that fall due, which is how
     * search delays are stepped through.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Downloads the infos from the stub, adds the ids to recents in order and makes the favorites. */
    private fun recents(vararg ids: String, favorites: List<String> = emptyList()) {
        // Each info is downloaded and awaited before addRecent(i, id), so the recents keep the
        // argument order: the first id at 0, the next at 1, and so on.
        ids.forEachIndexed { i, id ->
            LocationInfoDownloadTask(ServerLocationInfoRequest(id)).start()
            waitFor { LocationInfoCollection.getOrNull(id) != null }
            lm.addRecent(i, id)
        }
        favorites.forEach { lm.setFavorite(it, true) }
        lm.apply()
    }

    @Test
    fun recentsShowHomeSelectedFavoritesWithWeatherAndTimeAndAnAdFrom50Sessions() {
        // With home London, selected Paris and favorites New York and Heathrow, the expected order
        // is home, the selected location, the favorites, then the remaining recents.
        recents(PARIS, BERLIN, LISBON, NEW_YORK, HEATHROW, favorites = listOf(NEW_YORK, HEATHROW))
        lm.selectedId = PARIS
        c.onViewCreated()
        assertEquals(
            listOf("Home: London, United Kingdom", "Paris", "New York", "London Heathrow Airport", "Berlin", "Lisbon"),
            names()
        )
        assertTrue(row(0).isHome)
        assertEquals(LocationItem.Type.RECENT, row(1).type)
        assertEquals(LocationItem.Type.DRAG_HANDLE, row(2).type)
        assertTrue(row(2).isDraggable && row(2).isWeatherLoading)
        // Weather comes in asynchronously and only for the favorite rows; Berlin at row 4 is a
        // plain recent and gets none.
        waitFor { row(2).weather != null && row(3).weather != null }
        assertEquals(5, row(2).weather!!.temperature)
        assertNotNull(row(2).timeText)
        // Heathrow shares the home's time zone, so only New York shows a time.
        assertNull("same time zone as home", row(3).timeText)
        assertNull(row(4).weather)

        // Forty-nine sessions give no ad; the fiftieth adds an AdItem at row 4, right after the
        // favorites, which makes 7 rows.
        repeat(49) { GeneralSettings.countActivitySession() }
        c.onViewStart()
        assertEquals(6, rows.size)
        GeneralSettings.countActivitySession()
        c.onViewStart()
        assertEquals(7, rows.size)
        assertTrue(rows[4] is AdItem)
        // With an unlimited license the next onViewStart builds the rows without the ad.
        YoModel.licenseManager = object : LicenseManager() {
            override val isUnlimited get() = true
        }
        c.onViewStart()
        assertTrue(rows.none { it is AdItem })
    }

    @Test
    fun typedQueryGivesSuggestionsAfterTheDelayShortOneFiltersRecentsUnknownOneNothingFound() {
        recents(MOSCOW, BERLIN)
        c.onViewCreated()
        val suggestions = c.suggestionsListEvent.record()
        c.onSearchTextChanged("Lon")
        // 400 ms after typing, no suggestion list has been emitted yet; the server answer only
        // comes later.
        idle(400)
        assertTrue(suggestions.isEmpty())
        waitFor { suggestions.isNotEmpty() }
        val found = suggestions[0].map { it as LocationItem }
        assertEquals(listOf("London, United Kingdom", "London Heathrow Airport, United Kingdom"), found.map { it.name })
        assertEquals(LocationItem.Type.AIRPORT, found[1].type)

        // A one-letter query is answered from the recents at once: only Moscow matches "М", as a
        // NONE row, and 600 ms later still no second list has been emitted.
        c.onSearchTextChanged("М")
        assertEquals(listOf("Москва"), names())
        assertEquals(LocationItem.Type.NONE, row(0).type)
        idle(600)
        assertEquals(1, suggestions.size)

        val nothing = c.noResultsMessageEvent.record()
        c.onSearchTextChanged("Xyz")
        waitFor { nothing.isNotEmpty() }
        assertEquals("Nothing was found for \"Xyz\"", nothing[0])
    }

    @Test
    fun selectingAKnownLocationClosesAtOnceAnUnknownOneAfterItsInfoDownload() {
        recents(PARIS)
        c.onViewCreated()
        val selected = c.selectedLocationEvent.record()
        // Row 1 is Paris, whose info is already loaded, so the selection is reported synchronously
        // and not as home.
        c.onLocationSelected(row(1))
        assertEquals(PARIS, selected[0].id)
        assertFalse(selected[0].isHome)

        // Berlin has no info yet, so the controller shows STATE_PROGRESS until the download ends,
        // then reports Berlin and goes back to STATE_DEFAULT.
        c.onLocationSelected(LocationItem(BERLIN))
        assertEquals(ControllerState.STATE_PROGRESS, c.stateEvent.value)
        waitFor { selected.size == 2 }
        assertEquals(BERLIN, selected[1].id)
        assertEquals("Berlin", LocationInfoCollection.get(BERLIN).name)
        assertEquals(ControllerState.STATE_DEFAULT, c.stateEvent.value)
    }

    @Test
    fun failedInfoDownloadShowsTheErrorAndIsRetriedOnResume() {
        // Port 0 makes the socket take a free port, which is closed at once, so the URL points at
        // a port where nothing listens and the download fails.
        val port = ServerSocket(0).use { it.localPort }
        YoServer.locationServerUrl = "http://127.0.0.1:$port"
        c.onViewCreated()
        val errors = c.errorMessageEvent.record()
        val selected = c.selectedLocationEvent.record()
        c.onLocationSelected(LocationItem(BERLIN))
        waitFor { errors.isNotEmpty() }
        assertTrue(selected.isEmpty())

        // The server is back on the same port: a proxy to the stub.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        // Forwards each request path and query to the stub location server and sends back its body
        // with status 200.
        proxy.createContext("/") { ex ->
            val body = JsonLoadTask.get(servers.location.url + ex.requestURI).toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        proxy.start()
        try {
            // onResume retries the failed download; errors still holds one entry, so the
            // successful retry raises no second error.
            c.onResume()
            waitFor { selected.isNotEmpty() }
            assertEquals(BERLIN, selected[0].id)
            assertEquals(1, errors.size)
        } finally {
            proxy.stop(0)
        }
    }

    @Test
    fun swipedRecentIsRemovedAndUndoPutsItBack() {
        recents(PARIS, BERLIN)
        c.onViewCreated()
        val positions = mutableListOf<Pair<Int, LocationItem>>()
        // Records the position and item of the removed row; the undo below feeds them back.
        c.onPositionChanged = { i, item -> positions.add(i to item) }
        // Row 1 is Paris; swiping it takes it out of both the recents and the rows.
        c.onLocationItemSwiped(1)
        assertEquals(listOf(BERLIN), lm.recentLocations)
        assertEquals(listOf("Home: London, United Kingdom", "Berlin"), names())
        assertEquals(1, positions[0].first)

        val inserted = c.itemInsertedEvent.record()
        // Undo with position 1 and the Paris item puts it back at row 1 and emits that index on
        // itemInsertedEvent.
        c.onUndoDeletionClick(positions[0].first, positions[0].second)
        assertEquals(listOf("Home: London, United Kingdom", "Paris", "Berlin"), names())
        assertEquals(listOf(1), inserted)
        assertTrue(lm.hasRecent(PARIS))
    }

    @Test
    fun favoriteClickMakesAFavoriteSwipeUnfavoritesAndMovesReorderRecents() {
        recents(PARIS, BERLIN, LISBON)
        c.onViewCreated()
        val moved = c.itemsMovedEvent.record()
        // Row 3 is Lisbon (home, Paris, Berlin, Lisbon); favoriting it moves it to row 1 and to
        // the front of the recents, so itemsMovedEvent carries from 3 to 1.
        c.onFavoriteClick(row(3))
        assertTrue(lm.isFavorite(LISBON))
        assertEquals(listOf(LISBON, PARIS, BERLIN), lm.recentLocations)
        assertEquals("Lisbon", row(1).name)
        assertTrue(row(1).isFavorite)
        assertEquals(listOf(3, 1), moved[0].toList())

        // Swiping a favorite row only unfavorites it; Lisbon stays in the recents as a RECENT row.
        c.onLocationItemSwiped(1)
        assertFalse(lm.isFavorite(LISBON))
        assertTrue(lm.hasRecent(LISBON))
        assertEquals(LocationItem.Type.RECENT, row(1).type)

        val swapped = c.itemsSwappedEvent.record()
        // The rows are then home, Lisbon, Paris, Berlin; moving 1 to 3 swaps Lisbon and Berlin
        // while Paris keeps row 2, in the rows and in the recents.
        c.onRecentMoved(1, 3)
        assertEquals(listOf(BERLIN, PARIS, LISBON), lm.recentLocations)
        assertEquals(listOf("Home: London, United Kingdom", "Berlin", "Paris", "Lisbon"), names())
        assertEquals(listOf(1, 3), swapped[0].toList())
    }

    @Test
    fun menuOffersIdsByRowAndRunsEachAction() {
        recents(PARIS, BERLIN)
        c.onViewCreated()
        val menus = c.menuItemsEvent.record()
        c.onMenuButtonClick(row(0))
        c.onMenuButtonClick(row(1))
        // The home row's menu offers ids 0 and 2, a recent row's ids 1, 2 and 3.
        assertEquals(listOf(listOf(0, 2), listOf(1, 2, 3)), menus)

        val navigation = c.navigationEvent.record()
        // Menu id 2 navigates with id 9 from both rows; the home row passes "#home" with
        // extra_is_home, a recent row its own id.
        c.onMenuItemSelected(2, row(0))
        c.onMenuItemSelected(2, row(1))
        assertEquals(listOf(9, 9), navigation.map { it.id })
        assertEquals(mapOf("extra_location_id" to "#home", "extra_is_home" to true), navigation[0].params!!.values)
        assertEquals(PARIS, navigation[1].params!!.values["extra_location_id"])

        // Menu id 1 on row 2 (Berlin) removes it from the recents.
        c.onMenuItemSelected(1, row(2))
        assertEquals(listOf(PARIS), lm.recentLocations)
        // Menu id 3 on Paris makes it the fixed home; the home row is rebuilt from it, and Paris
        // no longer has a recent row.
        c.onMenuItemSelected(3, row(1))
        assertEquals(PARIS, lm.fixedHomeId)
        assertEquals(listOf("Home: Paris, France"), names())

        c.onMenuItemSelected(0, row(0))
        assertEquals(ControllerState.STATE_HOME_SEARCH, c.stateEvent.value)
    }

    @Test
    fun homeSearchStartsWhenGeolocationCannotBeUsedAndEndsByCancelBackOrASelection() {
        recents(PARIS)
        c.onViewCreated()
        // Without an active network, a click on the home row starts home search and emits one
        // searchStartEvent.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val starts = c.searchStartEvent.record()
        c.onItemClick(row(0))
        assertEquals(ControllerState.STATE_HOME_SEARCH, c.stateEvent.value)
        assertEquals(1, starts.size)

        val navigation = c.navigationEvent.record()
        // Cancel navigates with id 12 and leaves the two rows, home and Paris, in place.
        c.onHomeSearchCancel()
        assertEquals(12, navigation[0].id)
        assertEquals(2, rows.size)

        c.onMenuItemSelected(0, row(0))
        // During home search, back is consumed and returns true.
        assertTrue(c.onNavigateBack())
        assertEquals(2, rows.size)

        val selected = c.selectedLocationEvent.record()
        // A location chosen during home search is reported as home and becomes the fixed home.
        c.onMenuItemSelected(0, row(0))
        c.onLocationSelected(LocationItem(PARIS))
        assertEquals(PARIS, selected[0].id)
        assertTrue(selected[0].isHome)
        assertEquals(PARIS, lm.fixedHomeId)
    }

    @Test
    fun useCurrentLocationAsksPermissionRefusalStartsHomeSearchGrantEnablesGeolocation() {
        // Makes a click on the home row ask for the permission first and wait for its callback.
        c.isPermissionRequired = true
        c.onViewCreated()
        val requests = c.permissionRequestEvent.record()
        c.onItemClick(row(0))
        // A refusal starts home search and leaves geolocation off.
        requests[0].callback!!.onPermissionResult(intArrayOf(PERMISSION_DENIED))
        assertEquals(ControllerState.STATE_HOME_SEARCH, c.stateEvent.value)
        assertFalse(lm.isGeoLocationEnabled)

        c.onItemClick(row(0))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // A grant enables geolocation, stores "geoLocationEnabled" in the settings and turns the
        // home row into NEAR_ME.
        requests[1].callback!!.onPermissionResult(intArrayOf(PERMISSION_GRANTED))
        assertTrue(lm.isGeoLocationEnabled)
        assertTrue(YoModel.getSettings().has("geoLocationEnabled"))
        assertEquals(LocationItem.Type.NEAR_ME, row(0).type)
    }

    @Test
    fun geoRequestFindsHomeAtTheDevicePositionAndGeoLocationChangeReplacesTheHomeRow() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Last known GPS fix at latitude 52.5, longitude 13.4, which the test expects the server
        // to resolve to Berlin.
        val position = Location("gps").apply { latitude = 52.5; longitude = 13.4 }
        shadowOf(app.getSystemService(android.location.LocationManager::class.java))
            .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, position)
        c.onViewCreated()
        // onFavoriteClick on the home row runs the geo request; the row shows isUpdating until the
        // home resolves, and then Berlin is the fixed home.
        c.onFavoriteClick(row(0))
        assertTrue(row(0).isUpdating)
        waitFor { row(0).name == "Home: Berlin, Germany" }
        assertFalse(row(0).isUpdating)
        assertEquals(BERLIN, lm.fixedHomeId)

        recents(PARIS)
        lm.isGeoLocationEnabled = true
        lm.selectHomeLocation(LocationInfoCollection.get(PARIS))
        val changed = c.itemChangedEvent.record()
        // Replaces only row 0 with the new home Paris as a NEAR_ME row and emits index 0 on
        // itemChangedEvent.
        c.onGeoLocationChanged()
        assertEquals("Home: Paris, France", row(0).name)
        assertEquals(LocationItem.Type.NEAR_ME, row(0).type)
        assertEquals(listOf(0), changed)
    }

    @Test
    fun locationPropertiesFinishRebuildsOnHomeChangeAndUpdatesARenamedRow() {
        recents(PARIS, BERLIN)
        c.onViewCreated()
        lm.fixedHomeId = PARIS
        // With homeChanged set, the rows are rebuilt from the new home Paris, so Paris drops out
        // of the recent rows.
        c.onLocationPropertiesFinish(LocationPropertiesResult("#home", homeChanged = true, renamed = false))
        assertEquals(listOf("Home: Paris, France", "Berlin"), names())

        LocationInfoCollection.put(LocationInfo(BERLIN, "Berlin-Mitte", "Germany", "Europe/Berlin"))
        val changed = c.itemChangedEvent.record()
        // With renamed set, only Berlin's row is rebound from the updated info, and index 1 is
        // emitted.
        c.onLocationPropertiesFinish(LocationPropertiesResult(BERLIN, homeChanged = false, renamed = true))
        assertEquals("Berlin-Mitte", row(1).name)
        assertEquals(listOf(1), changed)
        val selected = c.selectedLocationEvent.record()
        // The home change made earlier is reported as a home selection when the screen closes.
        c.onNavigateBack()
        assertTrue("home change is reported on close", selected[0].isHome)
    }

    @Test
    fun instanceStateRoundTripsTheHomeSearchFlag() {
        c.onRestoreInstanceState(mapOf("KEY_HOME_SEARCH_STARTED" to true))
        val state = HashMap<String, Any>()
        c.onSaveInstanceState(state)
        assertEquals(true, state["KEY_HOME_SEARCH_STARTED"])
    }

    @Test
    fun hiddenWeatherMakesRowsPlain() {
        recents(PARIS, BERLIN, favorites = listOf(BERLIN))
        c.onViewCreated()
        assertEquals(LocationItem.Type.DRAG_HANDLE, row(1).type)
        // Hidden weather rebuilds the 3 rows on the next onViewStart as plain NONE rows, with no
        // weather, time, drag or move, and the recent is not deletable.
        c.isWeatherHidden = true
        c.onViewStart()
        assertEquals(3, rows.size)
        rows.map { it as LocationItem }.forEach {
            assertEquals(LocationItem.Type.NONE, it.type)
            assertFalse(it.isMovable || it.isDraggable || it.isWeatherLoading)
            assertNull(it.weather ?: it.timeText)
        }
        assertFalse(row(1).isDeletable)
    }
}
