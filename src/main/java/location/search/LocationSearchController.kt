/*
 * Runs the logic of a location search screen without touching views. It builds a list of home,
 * selected, recent and favourite locations, runs debounced server searches for typed text, and
 * turns a picked location into a selection fired to listeners. Rows built by collectRecents live
 * in suggestionsEvent, whose list is often changed in place and then announced through the item
 * signals with indexes into it, while search results go out through suggestionsListEvent.
 * Geolocation, info-download and suggestion tasks each sit in one field, get handlers when started
 * and lose them when cancelled. The view calls onViewCreated before list interactions and dispose
 * at the end to release signals, tasks and listeners.
 */
package location.search

import core.Analytics
import core.Clock
import core.DebugFlags
import core.ErrorReporting
import core.Logger
import i18n.Translator
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import network.NetworkStatus
import permission.DefaultPermissionController
import permission.Permission
import permission.PermissionCallback
import permission.PermissionController
import properties.LocationPropertiesResult
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventHandler
import rs.lib.mp.event.Signal
import rs.lib.mp.event.ValueEvent
import rs.lib.mp.event.createEventHandler
import rs.lib.mp.json.JsonLoadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskSequence
import time.DateTimeUtils
import time.TimeFormatter
import time.TimeFormatterProvider
import ui.ErrorMessage
import ui.NavigationCommand
import ui.PermissionRequest
import util.NavigationParams
import util.SearchUtils
import util.ThreadAssert
import weather.WeatherCache
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.LocationServer
import yo.lib.mp.model.server.YoServer

/**
 * Controller for location search screen.
 *
 * Holds and manages all logic with no dependencies on the view logic.
 */
class LocationSearchController {
    companion object {
        private const val TAG = "LocationSearchController"

        /**
         * Calculates the minimum number of characters required to start a location search.
         */
        fun calculateMinLength(text: String): Int =
            if (SearchUtils.isLatinQuery(text)) 1 else 2
    }

    /**
     * Set when detectHome runs offline, so that onGeoLocationChanged replaces the home row even
     * with geolocation disabled. It is cleared on that replacement.
     */
    private var homeReplacePending = false
    private var isHomeSearchStarted = false
    /**
     * The debounced search posted to Clock.handler. It is cancelled through its flag rather than
     * removed from the queue, and SearchTask.invoke checks that flag before searching.
     */
    private var pendingSearchTask: SearchTask? = null
    /**
     * When true, the recents list shows only the IP-derived location, every non-null selection is
     * reported as home and flagged as remote, and back presses track home.
     */
    var isFromRemote = false
    /**
     * The last error event and error from a suggestion or info load, kept so that onResume can
     * retry through the event's handle.
     */
    private var currentTask: TaskEvent? = null
    private var lastError: RsError? = null
    /**
     * Read by SearchTask when it runs, not when it is posted. It is cleared on each text change
     * and set again only when the new text is long enough to search.
     */
    private var searchText: String? = null
    /**
     * True only while setSearchTextInternal fires setSearchTextEvent, so a text change reported
     * during that call is posted at once instead of after searchDelay.
     */
    private var isProgrammaticSearch = false
    private var suggestionsTask: JsonLoadTask? = null
    private var infoLoadTask: LocationInfoDownloadTask? = null
    /**
     * The row whose location info is being downloaded. infoLoadFinishEvent completes its selection
     * once the info exists.
     */
    private var pendingItem: LocationItem? = null
    private var viewReady = false
    /**
     * Passed inside every LocationSelection so the receiver knows whether recents or favourites
     * were edited; onViewCreated resets it.
     */
    private var recentsChanged = false
    /**
     * Non-null while a geolocation request runs. requestGeoLocation checks that it is null, so any
     * earlier request must be cancelled first.
     */
    private var geoRequestTask: GeoLocationRequestTask? = null
    /**
     * Derived by updateGeoLocationState; when true, the home row shows an action button in
     * createHomeItem.
     */
    private var showCurrentLocation = false
    /**
     * Results of the last parsed search. While it is non-empty, startSearch leaves the progress
     * state off so the old results stay visible.
     */
    private var suggestionList: List<ListItem>? = null
    /**
     * Id reported by onSelectCurrent and onNavigateBack when the screen closes without an explicit
     * pick; it may stay null.
     */
    private var homeSelectionId: String? = null
    /**
     * Passed as the home flag with homeSelectionId on close; set whenever the home location may
     * have changed.
     */
    private var needsHomeRefresh = false
    /**
     * Round-tripped through the saved instance state under one key.
     */
    private var homeSearchRestored = false
    /**
     * True between startHomeSearch and finishHomeSearch; while set, a picked location becomes the
     * fixed home instead of a plain selection.
     */
    private var homeSearchActive = false
    /**
     * True while the query is non-empty or home search runs; onNavigateBack uses it to leave
     * search before closing.
     */
    private var isSearchActive = false
    /**
     * Called after a non-favourite row is removed from the list, with its former index and the
     * removed item.
     */
    var onPositionChanged: ((Int, LocationItem) -> Unit)? = null
    var isPermissionRequired = false
    var isPermissionRationaleShown = false
    var isWeatherHidden = false
        set(value) {
            // Returning on an unchanged value skips recomputing weather visibility.
            if (field == value) {
                return
            }
            field = value
            updateWeatherVisibility()
        }

    private val locationManager: LocationManager by lazy {
        YoModel.locationManager
    }

    /**
     * The list backing the screen. Assigning a new list replaces everything, whereas in-place
     * edits keep the same list object and rely on the item signals to describe the change.
     */
    val suggestionsEvent: ValueEvent<MutableList<ListItem>> = ValueEvent(ArrayList())
    val stateEvent = ValueEvent(ControllerState.STATE_DEFAULT)
    val noResultsMessageEvent = Signal<String>()
    val suggestionsListEvent = Signal<List<ListItem>>()
    val errorMessageEvent = Signal<String>()
    val searchTextEvent = Signal<String>()
    val setSearchTextEvent = Signal<String>()
    val menuItemsEvent = Signal<List<Int>>()
    val resetEvent = Signal<Any>()
    val itemChangedEvent = Signal<Int>()
    val itemInsertedEvent = Signal<Int>()
    val itemUpdatedEvent = Signal<Int>()
    val itemsMovedEvent = Signal<Array<Int>>()
    val itemsSwappedEvent = Signal<Array<Int>>()
    val searchStartEvent = Signal<Any>()
    val searchDoneEvent = Signal<Any>()
    @JvmField
    val showErrorEvent = Signal<ErrorMessage>()
    val permissionGrantedEvent = Signal<Any>()

    var permissionController: PermissionController = DefaultPermissionController()

    @JvmField
    var viewCreatedEvent = Signal<Any>()
    @JvmField
    var viewDestroyedEvent = Signal<Any>()
    @JvmField
    var loadingEvent = Signal<Boolean>()
    @JvmField
    var selectedLocationEvent = Signal<LocationSelection>()
    @JvmField
    var permissionRequestEvent = Signal<PermissionRequest>()
    @JvmField
    var navigationEvent = Signal<NavigationCommand>()

    /**
     * Debounce for typed queries in milliseconds: typing "par" then "pari" within 500 ms cancels
     * the first task, so only one request is sent.
     */
    private val searchDelay = 500L
    /**
     * Chooses whether finishHomeSearch fires searchStartEvent or searchDoneEvent.
     */
    var geoLocationFlag = true
    private val weatherCache = WeatherCache()
    /**
     * Cached result of updateWeatherVisibility. It gates weather loading for favourite rows and
     * cache listening in onViewCreated.
     */
    private var weatherVisible = true

    init {
        // Weather visibility is derived at construction, before any view exists, so collectRecents
        // can read it immediately.
        updateWeatherVisibility()
    }

    /**
     * Its source drives recentsRefreshEvent to refresh time texts. refreshRecents starts it, and
     * onViewStop and dispose stop it.
     */
    private val recentsListener = RecentsListener()

    private fun updateWeatherVisibility() {
        // The remote flag and the local setting must both allow weather. For example, a flag of
        // true with isWeatherHidden true gives false, and the log line runs only when the value
        // changes.
        val showWeather = YoModel.remoteConfig.getBoolean("show_weather_in_location_search")
        val shouldShow = showWeather && !isWeatherHidden
        if (weatherVisible == shouldShow) {
            return
        }
        Logger.info(TAG, "location weather visible - $showWeather")
        weatherVisible = shouldShow
    }

    private fun createHomeItem(): LocationItem {
        // The row always starts from the resolved "#home" id, and checkNotNull throws if that
        // alias does not resolve.
        var locationId = checkNotNull(locationManager.resolveId("#home"))
        val result = LocationItem(locationId).apply {
            type = LocationItem.Type.MY_LOCATION
            hint = Translator.translate("\"Home\" is opened on app launch")
        }

        var nearMe = false

        // Geolocation counts as usable here only when enabled, supported and online. Then the row
        // shows the last geolocated id when one exists and becomes a fixed, non-movable NEAR_ME
        // row.
        if (locationManager.isGeoLocationEnabled && permissionController.helper.isSupported && NetworkStatus.isOnline) {
            val lastGeoId = locationManager.lastGeoLocationId
            if (lastGeoId != null) {
                locationId = lastGeoId
            }
            result.type = LocationItem.Type.NEAR_ME
            nearMe = true
        }

        // Title and id info come from either the home id or the geolocated id chosen above.
        val info = LocationInfoCollection.get(locationId)

        result.name = homeTitlePrefix() + info.formatTitle()
        result.isDeletable = !isWeatherHidden

        result.isHome = true
        result.isMovable = !nearMe
        // A fixed home row shows a spinner while a geolocation request is running.
        if (!nearMe && geoRequestTask != null) {
            result.isUpdating = true
        }

        // When the current location can't be used because geolocation is unsupported or offline,
        // the action turns into a plain change label with type NONE instead of a geolocation
        // action.
        if (!nearMe && showCurrentLocation) {
            result.showActions = true
            result.actionLabel = Translator.translate("Use current location")
            result.actionType = LocationItem.Type.NEAR_ME

            if (!canUseGeoLocation()) {
                result.actionLabel = Translator.translate(
                    if (Translator.translateOrNull("Change \"Home\"") == null) "Change" else "Change \"Home\""
                )
                result.actionType = LocationItem.Type.NONE
            }
        }
        return result
    }

    private fun collectRecents(): MutableList<ListItem> {
        // Remote mode returns at most one row, the IP-derived location, with no home row and no
        // ad.
        if (isFromRemote) {
            val result = ArrayList<ListItem>()
            val ipLocationInfo = locationManager.ipLocationInfo
            if (ipLocationInfo != null) {
                val remoteLocationId = checkNotNull(ipLocationInfo.locationId)
                val remoteInfo = LocationInfoCollection.get(remoteLocationId)
                val locationItem = LocationItem(remoteInfo.id).apply {
                    name = remoteInfo.name
                    isDeletable = false
                }
                result.add(locationItem)
            }
            return result
        }

        val recentLocations = locationManager.recentLocations
        val result = ArrayList<ListItem>(recentLocations.size)

        val home = createHomeItem()
        // With weather hidden, the home row is reduced to a plain, fixed row without actions.
        if (isWeatherHidden) {
            home.isMovable = false
            home.showActions = false
            home.type = LocationItem.Type.NONE
        }

        result.add(home)

        var selectedLocation: LocationItem? = null
        // The selected location gets its own row just below home, but only when it is a
        // non-favourite recent that is neither the home row's id nor the "#home" alias.
        if (home.id != locationManager.selectedId && locationManager.hasRecent(locationManager.selectedId)
                && "#home" != locationManager.selectedId
                && !locationManager.isFavorite(locationManager.selectedId)) {
            val info = LocationInfoCollection.get(locationManager.selectedId)
            selectedLocation = LocationItem(info.id).apply {
                name = info.name
                isDeletable = true
                isFavorite = false
                isDraggable = false
                isRecent = true
                isMovable = true
                type = recentType(false)
            }
            result.add(selectedLocation)
        }

        // Recents keep the manager's order. Rows without loaded info, the resolved home id and the
        // already-added selected location are skipped, so no id appears twice.
        recentLocations.forEach { id ->
            val info = LocationInfoCollection.getOrNull(id)
            if (info == null) {
                Logger.warn("collectRecents: info null for id $id")
                return@forEach
            }
            if (id == locationManager.resolveHomeId()) return@forEach

            if (selectedLocation != null && selectedLocation.id == id) {
                // Already added as selected location
                return@forEach
            }

            val favorite = locationManager.isFavorite(id)
            val locationItem = LocationItem(id).apply {
                name = info.name
                isDeletable = true
                // Favourites get a drag-handle type and may be dragged only while weather is
                // shown; plain recents get RECENT.
                if (favorite) {
                    type = LocationItem.Type.DRAG_HANDLE
                } else {
                    type = recentType(favorite)
                }
                isDraggable = favorite && isWeatherHidden.not()
                isRecent = true
                isFavorite = favorite
                isMovable = favorite.not()
                if (favorite) {
                    // This event is logged for every favourite row each time the list is rebuilt.
                    Analytics.instance.logEvent("favourite_location_weather_required", null)
                    if (weatherVisible) {
                        loadWeatherForItem(this)
                    }
                    val recentTimeZone = info.timeZone
                    val homeId = checkNotNull(locationManager.resolveId("#home"))
                    val homeInfo = LocationInfoCollection.get(homeId)
                    // A time label appears only when the favourite's time zone differs from
                    // home's; a favourite in the home zone shows no time.
                    if (!isWeatherHidden && homeInfo.timeZone != recentTimeZone) {
                        timeText = TimeFormatter.format(
                            TimeFormatterProvider.get(),
                            DateTimeUtils.localTime(Clock.now(), recentTimeZone),
                            false,
                            true,
                            false
                        )
                    }
                } else {
                    weather = null
                    isWeatherLoading = false
                    timeText = null
                }

                // Hidden weather flattens every row to a fixed, non-deletable entry without time.
                if (isWeatherHidden) {
                    type = LocationItem.Type.NONE
                    isMovable = false
                    isRecent = false
                    isDeletable = false
                    timeText = null
                }
            }
            result.add(locationItem)
        }

        return addAdIfNeeded(result)
    }

    private fun addAdIfNeeded(list: List<ListItem>): MutableList<ListItem> {
        // Works on a copy so the caller's list is untouched.
        val result = ArrayList<ListItem>(list)

        val licenseManager = YoModel.licenseManager
        val store = YoModel.store
        // An ad row is added only for users with neither an unlimited licence nor a trial, outside
        // one store, after 50 sessions or with the debug flag set.
        if (!licenseManager.isUnlimited
                && !licenseManager.isTrial
                && store != Store.HUAWEI && (GeneralSettings.getActivitySessionCount() >= 50
                        || DebugFlags.alwaysShowAds)) {
            // With five or more rows, the ad becomes the fifth row and the former fifth row shifts
            // down. With exactly four rows, no ad is added.
            if (list.size > 4) {
                result.add(4, AdItem("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"))
            }
        }

        return result
    }

    fun onLocationItemSwiped(position: Int) {
        Logger.debug(TAG, "onLocationItemSwiped: $position")
        val list = suggestionsEvent.value
        // The cast throws if the swiped position holds a non-location row such as an ad.
        val item = list[position] as LocationItem
        // A swiped favourite is only demoted to a recent and stays listed; other rows are removed
        // from the list and from the manager's recents.
        if (item.isFavorite) {
            removeRecentOrFavorite(item)
        } else {
            list.removeAt(position)
            locationManager.removeRecent(item.id)
            onPositionChanged?.invoke(position, item)
        }
        recentsChanged = true
    }

    fun onRestoreInstanceState(savedInstanceState: Map<String, Any>) {
        // Casting to a non-null Boolean throws if the key is absent from the restored map.
        homeSearchRestored = savedInstanceState["KEY_HOME_SEARCH_STARTED"] as Boolean
        if (homeSearchRestored) {
            Logger.debug(TAG, "onRestoreInstanceState: myIsHomeSearchStarted=$homeSearchRestored")
        }
    }

    fun onSaveInstanceState(outState: MutableMap<String, Any>) {
        outState["KEY_HOME_SEARCH_STARTED"] = homeSearchRestored
    }

    private fun cancelGeoRequest() {
        ThreadAssert.assertMain()
        // The handler is detached before cancel, so a finish signal raised by cancelling no longer
        // reaches geoRequestFinishedEvent.
        val task = geoRequestTask ?: return
        Logger.debug(TAG, "cancelGeoRequest: task cancelled")
        task.onFinishSignal.remove(geoRequestFinishedEvent)
        task.cancel()
        geoRequestTask = null
    }

    private fun cancelInfoLoadTask() {
        if (infoLoadTask == null) return
        Logger.debug(TAG, "cancelInfoLoadTask: task cancelled")
        val task = infoLoadTask ?: return
        // Both handlers are detached before cancel so a late signal cannot select pendingItem.
        task.onErrorSignal.remove(infoLoadErrorEvent)
        task.onFinishSignal.remove(infoLoadFinishEvent)
        task.cancel()
        infoLoadTask = null
    }

    private fun cancelSearch() {
        suggestionsTask?.let {
            Logger.debug(TAG, "cancelSearch: task canceled")
            // Removing every finish handler keeps a cancelled load from reaching
            // suggestionsFinishEvent. The posted debounce task stays queued but only flagged, so
            // it does nothing when it runs.
            it.onFinishSignal.removeAll()
            it.cancel()
            suggestionsTask = null
        }
        pendingSearchTask?.setCancelled(true)
        pendingSearchTask = null
    }

    private val geoRequestFinishedEvent: EventHandler<Event> = createEventHandler { event ->
        val task = (event as TaskEvent).task as GeoLocationRequestTask
        val locationInfo = task.locationInfo
        Logger.debug(TAG, "onGeoLocationRequestFinished: location=${locationInfo?.id}")
        // The home location is stored whenever a result arrives, even if the list no longer shows
        // the home row.
        if (locationInfo != null) {
            locationManager.selectHomeLocation(locationInfo)
        }
        val list = suggestionsEvent.value
        // If the top row is no longer home, for example because search results replaced the list,
        // only the task is dropped.
        val item = if (list.isNotEmpty() && list[0].isHome) list[0] as LocationItem else null
        if (item == null) {
            cancelGeoRequest()
            return@createEventHandler
        }
        if (locationInfo != null) {
            item.name = homeTitlePrefix() + locationInfo.formatTitle()
            item.id = locationInfo.id
            // When the "#home" alias is the current selection, the new id is kept for reporting on
            // close.
            if ("#home" == locationManager.selectedId) {
                homeSelectionId = item.id
                needsHomeRefresh = true
            }
        } else if (task.error != null) {
            val message = Translator.translate("Network error, location information is not accessible. Because of this, the location cannot be selected now.")
            showErrorEvent.fire(ErrorMessage(message, true))
        }
        cancelGeoRequest()
        item.isUpdating = false
        itemChangedEvent.fire(0)
    }

    fun onViewStop() {
        viewDestroyedEvent.fire()
        if (recentsListener.isRunning) recentsListener.stop()
        recentsListener.source.removeAll()
        weatherCache.updates.remove(weatherUpdateEvent)
        isSearchActive = false
    }

    fun onSelectCurrent() {
        // Closes with whatever home id and refresh flag earlier actions recorded, possibly a null
        // id.
        selectLocationAndClose(homeSelectionId, needsHomeRefresh)
    }

    fun onBackPressed() {
        if (homeSearchActive || isFromRemote) {
            trackHome()
        }
    }

    fun onSearchTextChanged(aText: String) {
        // Trimming changes the minimum-length test: for example, "  a " becomes "a", which is long
        // enough for a Latin search.
        var query = aText
        if (query.isNotEmpty()) {
            query = query.trim()
        }
        Logger.debug(TAG, "onSearchTextChanged: $query")
        this.searchText = null
        pendingSearchTask?.setCancelled(true)
        pendingSearchTask = null
        val minLength = calculateMinLength(query)

        // Empty text shows recents unless home search is active. Text that is too short filters
        // recents, or during home search just clears the list. Anything longer searches.
        val showRecents = query.isEmpty() && !homeSearchActive
        isSearchActive = !showRecents

        if (showRecents) {
            refreshRecents()
        } else if (query.length < minLength && !homeSearchActive) {
            resetSearchState()
            filterRecents(query)
        } else if (query.length < minLength && homeSearchActive) {
            resetSearchState()
        } else {
            clearSuggestions()
            this.searchText = query

            // For example, a typed Latin "p" is searched 500 ms later, but a programmatic submit
            // is searched on the next handler turn.
            val task = SearchTask().also { pendingSearchTask = it }
            if (isProgrammaticSearch) {
                Clock.handler.post(task)
            } else {
                Clock.handler.postDelayed(task, searchDelay)
            }
        }
    }

    fun onItemClick(item: ListItem) {
        // Any running geolocation request is cancelled and its spinner cleared. Then home is
        // tracked through geolocation when possible, or chosen by manual search.
        cancelGeoRequest()
        if (item.isUpdating) {
            item.isUpdating = false
            itemChangedEvent.fire(0)
        }
        if (canUseGeoLocation()) {
            trackHome()
        } else {
            startHomeSearch()
        }
    }

    fun onViewCreated() {
        ThreadAssert.assertMain()
        Logger.debug(TAG, "onViewCreated")
        recentsChanged = false
        // Weather visibility and geolocation state are refreshed before refreshRecents, because
        // collectRecents reads both.
        updateWeatherVisibility()
        updateGeoLocationState()
        viewReady = true
        // The cache is listened to only while weather is visible; onViewStop detaches the handler.
        if (weatherVisible) {
            weatherCache.refresh()
            weatherCache.updates.add(weatherUpdateEvent)
        }
        refreshRecents()

        viewCreatedEvent.fire()
    }

    fun onViewStart() {
        ThreadAssert.assertMain()
        updateGeoLocationState()
        refreshRecents()
    }

    fun onViewDestroy() {
        cancelSearch()
    }

    private fun updateGeoLocationState() {
        // For example, geolocation enabled but offline gives true, disabled outside remote mode
        // gives true, and enabled, supported and online gives false.
        showCurrentLocation = !isFromRemote && !locationManager.isGeoLocationEnabled
        val isSupported = permissionController.helper.isSupported
        val isOnline = NetworkStatus.isOnline
        if (locationManager.isGeoLocationEnabled && (!isSupported || !isOnline)) {
            showCurrentLocation = true
        }
    }

    fun onLocationPropertiesFinish(result: LocationPropertiesResult) {
        ThreadAssert.assertMain()
        val locationId = result.locationId
        val homeChanged = result.homeChanged
        val renamed = result.renamed
        Logger.debug(TAG, "onLocationPropertiesFinish: location=$locationId, homeChanged=$homeChanged, renamed=$renamed")
        // A home change refreshes the whole list, while a rename rebuilds it in place and
        // announces only the renamed row.
        if (homeChanged) {
            needsHomeRefresh = true
        }
        if (homeChanged) {
            updateGeoLocationState()
        }
        if (homeChanged) {
            refreshRecents()
        } else if (renamed) {
            val list = collectRecents()
            // The id is resolved so that the "#home" alias maps to the row's real id. If no row
            // matches, index -1 is fired.
            val resolvedId = locationManager.resolveId(locationId)
            val index = list.indexOfFirst { it is LocationItem && resolvedId == it.id }
            suggestionsEvent.value.clear()
            suggestionsEvent.value.addAll(list)
            itemChangedEvent.fire(index)
        }
    }

    fun onRecentMoved(from: Int, to: Int) {
        val items = suggestionsEvent.value
        // A drop onto a non-location row such as an ad is ignored; the dragged row itself is cast
        // and must be a location.
        if (items[to] !is LocationItem) return
        val fromItem = items[from] as LocationItem
        val toItem = items[to] as LocationItem
        val fromId = checkNotNull(fromItem.id)
        val toId = checkNotNull(toItem.id)
        locationManager.swapRecents(fromId, toId)
        rebuildRecents()
        itemsSwappedEvent.fire(arrayOf(from, to))
    }

    private fun rebuildRecents() {
        // Changes the list in place rather than assigning it, so listeners learn of the change
        // only through the item signals fired by the caller.
        val list = collectRecents()
        suggestionsEvent.value.clear()
        suggestionsEvent.value.addAll(list)
    }

    fun onUndoDeletionClick(position: Int, item: LocationItem) {
        Logger.debug(TAG, "onUndoDeletionClick: idx=$position, location=${item.id}")
        locationManager.addRecent(position, item.id)
        // A position past the last index appends instead: with three rows, position 3 gives -1 and
        // the item is added at the end.
        val index = if (position > suggestionsEvent.value.size - 1) -1 else position
        if (index >= 0) {
            suggestionsEvent.value.add(index, item)
        } else {
            suggestionsEvent.value.add(item)
        }
        itemInsertedEvent.fire(position)
    }

    fun onLocationSelected(item: LocationItem) {
        Logger.debug(TAG, "location selected: $item")
        cancelGeoRequest()
        val locationId = item.id
        val info = LocationInfoCollection.getOrNull(locationId)
        // Known info, or a home row, allows immediate selection. Otherwise the info is downloaded
        // first and infoLoadFinishEvent finishes the job with pendingItem.
        if (info != null || item.isHome) {
            item.id = LocationId.normalizeId(locationId)
            if (homeSearchActive) {
                setHomeLocation(item.id)
                selectLocationAndClose(item.id, true)
            } else {
                selectLocationItem(item)
            }
        } else {
            pendingItem = item
            loadLocationInfo(locationId)
        }
    }

    fun onSearchTextSubmit(text: String) {
        setSearchTextInternal(text)
    }

    private fun setSearchTextInternal(searchText: String) {
        // The flag is set only for the duration of the fire, so only a text change reported during
        // it skips the debounce.
        isProgrammaticSearch = true
        setSearchTextEvent.fire(searchText)
        isProgrammaticSearch = false
    }

    private val weatherUpdateEvent: EventHandler<String> = createEventHandler { locationId ->
        Clock.handler.post {
            val list = suggestionsEvent.value
            val index = list.indexOfFirst { it is LocationItem && locationId == it.id }
            if (index != -1) {
                val recent = list[index] as LocationItem
                loadWeatherForItem(recent)
                itemChangedEvent.fire(index)
            }
        }
    }

    private val recentsRefreshEvent: EventHandler<Any> = createEventHandler {
        val list = suggestionsEvent.value
        for (i in list.indices) {
            val recent = list[i] as? LocationItem
            // Only rows already showing a time are refreshed, so rows in the home time zone stay
            // without one.
            if (recent != null && recent.timeText != null) {
                updateLocationTime(recent)
                itemChangedEvent.fire(i)
            }
        }
    }

    fun onAddLocationClick() {
        if (isHomeSearchStarted) return
        navigationEvent.fire(NavigationCommand(13))
    }

    private val suggestionsErrorEvent: EventHandler<Event> = createEventHandler { event ->
        val taskEvent = event as TaskEvent
        // checkNotNull throws if the task was already cleared when the error arrives.
        val task: JsonLoadTask = checkNotNull(suggestionsTask)
        hideProgress()
        // The error is handled here, and the event and error are kept so that onResume can
        // complete the handle and retry.
        taskEvent.preventDefault()
        val error = task.error
        if (error != null) {
            showError(error)
            lastError = error
        }
        currentTask = taskEvent
    }

    private val suggestionsFinishEvent: EventHandler<Event> = createEventHandler {
        val task: JsonLoadTask = checkNotNull(suggestionsTask)
        hideProgress()
        task.onErrorSignal.remove(suggestionsErrorEvent)
        val success = task.error == null
        Logger.debug(TAG, "onSuggestionsLoadFinish: success=$success")
        // A failed load keeps suggestionsTask set, which is one of the conditions onResume needs
        // for a retry.
        if (!success) {
            return@createEventHandler
        }
        suggestionsTask = null
        if (task.isCancelled) {
            return@createEventHandler
        }
        // A payload that is not an array is reported with the task data; it throws in debug builds
        // and otherwise shows the no-results message.
        val json = task.json as? JsonArray
        if (json == null) {
            ErrorReporting.setData("debugData", task.debugGetData())
            ErrorReporting.setData("url", task.url)
            val e = IllegalStateException("Not JsonArray")
            if (DebugFlags.isDebug) throw e
            ErrorReporting.report(e)
            val noResultsMessage = Translator.format("Nothing was found for \"{0}\"", searchText)
            noResultsMessageEvent.fire(noResultsMessage)
            return@createEventHandler
        }
        Logger.debug(TAG, "onSuggestionsLoadFinish: size=${json.size}")
        if (json.size == 0) {
            if (searchText != null) {
                val noResultsMessage = Translator.format("Nothing was found for \"{0}\"", searchText)
                noResultsMessageEvent.fire(noResultsMessage)
            }
            return@createEventHandler
        }
        val list = ArrayList<ListItem>(json.size)
        for (i in 0 until json.size) {
            // Entries without a geoname_id are skipped. In release builds the first malformed
            // entry stops parsing and keeps the rows parsed so far.
            try {
                val o = json[i] as JsonObject
                val id = JsonUtils.getString(o, "geoname_id") ?: continue
                val title = JsonUtils.getString(o, "value")
                val featureCode = JsonUtils.getString(o, "feature_code")
                list.add(LocationItem(id).apply {
                    name = title ?: ""
                    isDeletable = false
                    isMovable = false
                    // The feature code "AIRP" marks an airport row.
                    if ("AIRP" == featureCode) {
                        type = LocationItem.Type.AIRPORT
                    }
                    isSearchable = true
                })
            } catch (e: Exception) {
                if (DebugFlags.isDebug) {
                    throw RuntimeException("searchUrl=${task.url}", e)
                }
                break
            }
        }
        suggestionList = list
        showSuggestions(list)
    }

    private val infoLoadErrorEvent: EventHandler<Event> = createEventHandler { event ->
        val taskEvent = event as TaskEvent
        // The error is handled here and remembered so that onResume can retry the download.
        taskEvent.preventDefault()
        val error = infoLoadTask?.error
        if (error != null) {
            showError(error)
        }
        currentTask = taskEvent
        lastError = infoLoadTask?.error
    }

    private val infoLoadFinishEvent: EventHandler<Event> = createEventHandler {
        Logger.debug(TAG, "onInfoLoadFinish")
        val task = checkNotNull(infoLoadTask)
        task.onErrorSignal.remove(infoLoadErrorEvent)
        infoLoadTask = null
        // A cancelled download selects nothing. Otherwise pendingItem must be set, and it is
        // selected, or made home during home search, as in onLocationSelected.
        if (!task.isCancelled) {
            hideProgress()
            infoLoadTask = null
            val item = checkNotNull(pendingItem)
            item.id = LocationId.normalizeId(item.id)
            if (homeSearchActive) {
                setHomeLocation(item.id)
                selectLocationAndClose(item.id, true)
            } else {
                selectLocationItem(item)
            }
        }
    }

    private fun loadLocationInfo(locationId: String) {
        Logger.debug(TAG, "loadInfo: $locationId")
        // Starting a download cancels the previous one, clears search results and shows progress
        // for the whole wait.
        cancelInfoLoadTask()
        resetSearchState()
        showProgress()
        val request = ServerLocationInfoRequest(locationId).apply {
            clientItem = TAG
        }
        TaskSequence()
        val task = LocationInfoDownloadTask(request)
        task.userCanRetryAfterError = true
        // The error handler stays attached across retries, while the finish handler fires once.
        task.onErrorSignal.add(infoLoadErrorEvent)
        task.onFinishSignal.addOnce(infoLoadFinishEvent)
        infoLoadTask = task
        task.manual = true
        task.start()
    }

    private fun updateLocationTime(item: LocationItem) {
        val info = LocationInfoCollection.get(item.id)
        // Formats the current local time in the location's zone; LocationInfoCollection.get must
        // find info for the id.
        item.timeText = TimeFormatter.format(
            TimeFormatterProvider.get(),
            DateTimeUtils.localTime(Clock.now(), info.timeZone),
            false,
            true,
            false
        )
    }

    private fun recentType(favorite: Boolean): LocationItem.Type =
        if (favorite) LocationItem.Type.FAVORITE else LocationItem.Type.RECENT

    /**
     * filterRecents strips this same prefix before matching, so it must stay identical in both
     * places.
     */
    private fun homeTitlePrefix(): String = Translator.translate("Home") + ": "

    private fun clearSuggestions() {
        suggestionsEvent.value = ArrayList()
    }

    private fun openLocationProperties(item: LocationItem) {
        // A home row passes the "#home" alias instead of its resolved id. An empty id throws.
        val locationId = if (item.isHome) "#home" else item.id
        if (locationId.isEmpty()) {
            throw RuntimeException("locationId can't be null")
        }
        val extras = NavigationParams().apply {
            putString("extra_location_id", locationId)
            putBoolean("extra_is_home", item.isHome)
        }
        val command = NavigationCommand(9, extras)
        navigationEvent.fire(command)
    }

    private fun showHomeSearchNavigation() {
        navigationEvent.fire(NavigationCommand(11))
    }

    private fun requestLocationPermission(callback: PermissionCallback) {
        val request = PermissionRequest(arrayOf(Permission.LOCATION))
        request.callback = callback
        permissionRequestEvent.fire(request)
    }

    private fun removeRecentOrFavorite(item: LocationItem) {
        // Favourites are demoted rather than removed. Other rows are found by id, so an id missing
        // from the list gives index -1 and removeAt throws.
        if (item.isFavorite) {
            Logger.debug(TAG, "removing location from favorites: ${item.id}")
            setFavoriteState(item, false)
        } else {
            Logger.debug(TAG, "removing from recents $item")
            val items = suggestionsEvent.value
            val index = indexOfLocation(checkNotNull(item.id))
            items.removeAt(index)
            locationManager.removeRecent(item.id)
            recentsChanged = true
            onPositionChanged?.invoke(index, item)
        }
    }

    private fun indexOfLocation(locationId: String): Int {
        var i = 0
        for (listItem in suggestionsEvent.value) {
            if (listItem is LocationItem && listItem.id == locationId) {
                return i
            }
            i++
        }
        return -1
    }

    fun onMenuButtonClick(item: ListItem) {
        Logger.debug(TAG, "onMenuButtonClick: $item")
        clearHomeSelection()
        cancelGeoRequest()
        val menu = ArrayList<Int>()
        // For example, the home row gets ids 0 and 2, a recent row gets 1, 2 and 3, and a
        // non-recent row such as a search result gets 2 and 3; onMenuItemSelected maps these ids.
        if (item.isHome) {
            menu.add(0)
        }
        if (item.isRecent) {
            menu.add(1)
        }
        menu.add(2)
        if (!item.isHome) {
            menu.add(3)
        }
        menuItemsEvent.fire(menu)
    }

    fun onMenuItemSelected(itemId: Int, item: LocationItem) {
        Logger.debug(TAG, "onMenuItemSelected: item id=$itemId, item=$item")
        when (itemId) {
            0 -> startHomeSearch()
            1 -> onDeleteMenuItemSelected(item)
            2 -> openLocationProperties(item)
            3 -> {
                Logger.debug(TAG, "set as home location: ${item.id}")
                // The order matters: home is fixed, flags are recomputed and manager changes
                // applied before the list is rebuilt from them.
                setHomeLocation(item.id)
                updateGeoLocationState()
                locationManager.invalidate()
                locationManager.apply()
                recentsChanged = true
                refreshRecents()
            }

            else -> throw IllegalArgumentException("Unexpected item id = $itemId")
        }
    }

    private fun onDeleteMenuItemSelected(item: LocationItem) {
        Logger.debug(TAG, "onDeleteMenuItemSelected: ${item.id}")
        removeRecentOrFavorite(item)
    }

    private fun setHomeLocation(locationId: String) {
        // Fixing a home id turns geolocation off and records the id as the home choice reported on
        // close.
        needsHomeRefresh = true
        homeSelectionId = locationId
        locationManager.fixedHomeId = locationId
        locationManager.isGeoLocationEnabled = false
    }

    fun onFavoriteClick(item: ListItem) {
        item as LocationItem
        // The home row's button starts home detection. For any other row, check throws if it is
        // already a favourite, so make is true whenever this branch continues.
        if (item.isHome) {
            detectHomeLocation()
        } else {
            check(item.isFavorite.not())
            Logger.debug(TAG, "make location favorite: ${item.id}")
            val make = !item.isFavorite
            setFavoriteState(item, make)
        }
    }

    private fun detectHomeLocation() {
        detectHome()
    }

    private fun setFavoriteState(item: LocationItem, make: Boolean) {
        // A request for the state the item already has is reported, or thrown in debug builds, and
        // changes nothing.
        if (item.isFavorite == make) {
            val msg = "Location ${item.id} already isFavorite=$make"
            if (DebugFlags.isDebug) {
                throw IllegalStateException(msg)
            }
            ErrorReporting.report(RuntimeException(msg))
            return
        }
        recentsChanged = true
        item.isFavorite = make
        item.type = recentType(make)
        val isSelected = locationManager.selectedId == item.id
        val locationId = checkNotNull(item.id)
        // Favouriting the selected location moves it to the top, then rebuilds the list and
        // announces its new row.
        if (make && isSelected) {
            locationManager.setFavorite(locationId, true)
            locationManager.moveToTop(locationId)
            handleRecentMoved(0, 0, locationId)
            val updatedList = collectRecents()
            suggestionsEvent.value.clear()
            suggestionsEvent.value.addAll(updatedList)
            val index = updatedList.indexOfFirst { it is LocationItem && it.id == locationId }
            itemChangedEvent.fire(index)
        } else {
            // The indexes before and after setFavorite are only logged by handleRecentMoved, which
            // reads the real positions from the list.
            val fromIndex = locationManager.recentLocations.indexOf(locationId)
            locationManager.setFavorite(locationId, make)
            handleRecentMoved(fromIndex, locationManager.recentLocations.indexOf(locationId), locationId)
        }
        // Removing a favourite drops its cached weather, because only favourites load weather.
        if (!make) {
            weatherCache.invalidate(locationId)
        }
        locationManager.apply()
    }

    private fun handleRecentMoved(fromIndex: Int, toIndex: Int, locationId: String) {
        Logger.debug(TAG, "handleRecentMoved: $locationId  $fromIndex -> $toIndex")
        // For example, a row at index 3 that ends at index 1 fires moved(3, 1), changed(3) and
        // changed(1); an unmoved row fires only changed.
        val fromIdx = suggestionsEvent.value.indexOfFirst { it is LocationItem && locationId == it.id }
        rebuildRecents()
        val toIdx = suggestionsEvent.value.indexOfFirst { it is LocationItem && locationId == it.id }
        if (toIdx != fromIdx) {
            itemsMovedEvent.fire(arrayOf(fromIdx, toIdx))
            itemChangedEvent.fire(fromIdx)
        }
        itemChangedEvent.fire(toIdx)
    }

    private fun replaceHomeItem() {
        val item = createHomeItem()
        val values = suggestionsEvent.value
        // Index 0 is assumed to be the home row, which onGeoLocationChanged checks first; an empty
        // list would throw here.
        values.removeAt(0)
        if (values.isEmpty()) {
            values.add(item)
        } else {
            values.add(0, item)
        }
        itemChangedEvent.fire(0)
    }

    fun dispose() {
        ThreadAssert.assertMain()
        // Every listener is removed before tasks are cancelled, so late task events reach no view.
        suggestionsEvent.removeAll()
        stateEvent.removeAll()
        loadingEvent.removeAll()
        noResultsMessageEvent.removeAll()
        suggestionsListEvent.removeAll()
        errorMessageEvent.removeAll()
        searchTextEvent.removeAll()
        menuItemsEvent.removeAll()
        resetEvent.removeAll()
        itemChangedEvent.removeAll()
        itemUpdatedEvent.removeAll()
        itemInsertedEvent.removeAll()
        itemsMovedEvent.removeAll()
        itemsSwappedEvent.removeAll()
        searchStartEvent.removeAll()
        searchDoneEvent.removeAll()
        showErrorEvent.removeAll()
        navigationEvent.removeAll()
        selectedLocationEvent.removeAll()
        permissionRequestEvent.removeAll()
        permissionGrantedEvent.removeAll()
        setSearchTextEvent.removeAll()
        onPositionChanged = null
        cancelInfoLoadTask()
        cancelGeoRequest()
        cancelSearch()
        permissionRequestEvent.removeAll()
        weatherCache.clear()
        weatherCache.updates.removeAll()
        if (recentsListener.isRunning) recentsListener.stop()
    }

    private fun startSearch(query: String?) {
        Logger.debug(TAG, "search: $query")
        cancelSearch()
        // Cancellation always happens, so a null query only stops the previous search.
        if (query == null) return
        val serverUrl = YoServer.locationServerUrl
        val lang = checkNotNull(Translator.languageCode())
        val url = LocationServer.composeLocationSearchUrl(
            serverUrl,
            query,
            Translator.normalizeLanguage(lang),
            30,
            "search"
        )
        val minLength = calculateMinLength(query)
        // Progress is shown only when no earlier results are listed, so old suggestions stay on
        // screen during the new request.
        val hasSuggestions = query.length >= minLength && suggestionList?.isNotEmpty() == true
        if (!hasSuggestions) {
            showProgress()
        }

        // The error handler may fire repeatedly on user retries, while the finish handler runs
        // once.
        val task = JsonLoadTask(url)
        task.userCanRetryAfterError = true
        task.onErrorSignal.add(suggestionsErrorEvent)
        task.onFinishSignal.addOnce(suggestionsFinishEvent)
        suggestionsTask = task
        task.start()
    }

    private fun showSuggestions(items: List<ListItem>) {
        Logger.debug(TAG, "showSuggestions: count ${items.size}")

        suggestionsListEvent.fire(items)
    }

    private fun selectLocationAndClose(locationId: String?, isHome: Boolean) {
        Logger.debug(TAG, "selectLocationAndClose: id=$locationId, home=$isHome")
        cancelInfoLoadTask()
        // A null id fires loading and a selection without an id; a non-null id is always reported
        // as home in remote mode.
        if (locationId == null) {
            loadingEvent.fire(true)
            selectedLocationEvent.fire(LocationSelection(null, isHome, recentsChanged))
        } else {
            val home = if (isFromRemote) true else isHome
            loadingEvent.fire(false)
            val selection = LocationSelection(locationId, home, recentsChanged)
            selection.isFromRemote = isFromRemote
            selectedLocationEvent.fire(selection)
        }
    }

    private fun selectLocationItem(item: LocationItem?) {
        if (item == null) {
            selectLocationAndClose(null, false)
        } else {
            selectLocationAndClose(item.id, item.isHome)
        }
    }

    private fun showError(error: RsError) {
        Logger.debug(TAG, "showError")
        errorMessageEvent.fire(error.message)
    }

    private fun startHomeSearch() {
        Logger.debug(TAG, "startHomeSearch")
        homeSearchActive = true
        // The reset is fired before the state switches to STATE_HOME_SEARCH.
        resetEvent.fire()
        stateEvent.value = ControllerState.STATE_HOME_SEARCH
        searchStartEvent.fire()
    }

    private fun finishHomeSearch() {
        // The flag is cleared before refreshRecents, so collectRecents and later text changes see
        // normal mode.
        homeSearchActive = false
        resetEvent.fire()
        refreshRecents()
        cancelSearch()
        if (geoLocationFlag) {
            searchStartEvent.fire()
        } else {
            searchDoneEvent.fire()
        }
        isSearchActive = false
    }

    private fun showProgress() {
        Logger.debug(TAG, "showProgress")
        stateEvent.value = ControllerState.STATE_PROGRESS
    }

    private fun hideProgress() {
        Logger.debug(TAG, "hideProgress")
        stateEvent.value = ControllerState.STATE_DEFAULT
    }

    private fun filterRecents(query: String) {
        val allRecents = collectRecents()
        val filtered = ArrayList<ListItem>()
        // Matching is case-insensitive substring search on the name, with the home prefix removed.
        // For example, "lon" matches a recent "London" but not the word in the prefix.
        val lower = query.lowercase(Locale.ROOT)
        allRecents.forEach { recent ->
            if (recent !is LocationItem) return@forEach
            var title = recent.name
            if (recent.isHome) {
                title = title.replace(homeTitlePrefix(), "")
            }
            // Matching rows lose their type and actions, and ad rows are dropped.
            recent.type = LocationItem.Type.NONE
            recent.showActions = false
            if (title.lowercase(Locale.ROOT).contains(lower)) {
                filtered.add(recent)
            }
        }
        suggestionsEvent.value = filtered
    }

    private fun clearHomeSelection() {
        ThreadAssert.assertMain()
        val list = suggestionsEvent.value
        val item = if (list.isNotEmpty() && list[0].isHome) list[0] as LocationItem else null
        if (item == null) return
        item.isUpdating = false
        itemChangedEvent.fire(0)
    }

    private fun refreshRecents() {
        val items = collectRecents()
        suggestionsEvent.value = items
        // The listener is started only once, and never while weather is hidden.
        if (!isWeatherHidden && recentsListener.isRunning.not()) {
            recentsListener.source.add(recentsRefreshEvent)
            recentsListener.start()
        }
    }

    fun onResume() {
        stateEvent.value = ControllerState.STATE_DEFAULT
        // A retry is tried only when a task, a kept error event and an error all exist; a
        // suggestion retry takes priority over an info download.
        if (suggestionsTask != null && currentTask != null && lastError != null) {
            showProgress()
            currentTask?.handle?.complete(true, true)
            return
        }
        if (infoLoadTask != null && currentTask != null && lastError != null) {
            showProgress()
            currentTask?.handle?.complete(true, true)
        }
    }

    private fun detectHome() {
        Logger.debug(TAG, "detectHome()")
        // Offline, manual home search opens, and the home row will be replaced on the next
        // geolocation change.
        if (!NetworkStatus.isOnline) {
            homeReplacePending = true
            showHomeSearchNavigation()
            return
        }
        if (isPermissionRequired) {
            // When a rationale was shown and permission is already granted, only the grant is
            // announced and no request runs here.
            if (isPermissionRationaleShown && permissionController.isGranted(Permission.LOCATION)) {
                notifyPermissionGranted()
                return
            }
            if (permissionController.canRequest(Permission.LOCATION)) {
                requestLocationPermission(object : PermissionCallback {
                    override fun onPermissionResult(grantResults: IntArray) {
                        // An empty result array counts as denied.
                        val granted = grantResults.isNotEmpty() && permissionController.helper.isGranted(grantResults)
                        if (isFromRemote) {
                            onInitialHomeSearchPermissionResult(granted)
                            return
                        }
                        if (granted) {
                            requestGeoLocation()
                            return
                        }
                        if (isPermissionRationaleShown) {
                            notifyPermissionGranted()
                            return
                        }
                        startHomeSearch()
                    }
                })
                return
            }
        }
        requestGeoLocation()
    }

    private fun canUseGeoLocation(): Boolean {
        if (!permissionController.helper.isSupported) {
            return false
        }
        return NetworkStatus.isOnline
    }

    private fun requestGeoLocation() {
        // An empty list means no home row to mark, so nothing is requested.
        if (suggestionsEvent.value.isEmpty()) return
        val firstItem = suggestionsEvent.value.first() as LocationItem
        firstItem.isUpdating = true
        firstItem.showActions = true
        itemChangedEvent.fire(0)
        // Only one request may run; callers cancel the previous one first.
        check(geoRequestTask == null)
        val monitor = locationManager.geoLocationMonitor
        val task = GeoLocationRequestTask(monitor)
        task.onFinishSignal.add(geoRequestFinishedEvent)
        task.timeoutMs = 10000L // 10 sec
        task.start()
        geoRequestTask = task
    }

    private fun notifyPermissionGranted() {
        permissionGrantedEvent.fire()
    }

    private fun loadWeatherForItem(item: LocationItem) {
        val locationId = item.id
        val isLoading = weatherCache.isLoading(locationId)
        val hasError = weatherCache.hasError(locationId)
        val cachedWeather = weatherCache.get(locationId)
        item.weather = null
        item.isWeatherLoading = false
        // A loading location shows a spinner. A missing entry starts a load unless it failed
        // before. A stale entry is shown while it reloads, again unless it failed.
        if (isLoading) {
            item.isWeatherLoading = true
            return
        }
        Logger.info(
            TAG,
            "loading weather, recent: $locationId loading=$isLoading, error=$hasError," +
                " hasWeather=${cachedWeather != null}, isUpdated=${cachedWeather?.isUpdated == true}"
        )
        if (cachedWeather == null) {
            if (hasError) {
                return
            }
            item.isWeatherLoading = true
            weatherCache.startLoading(locationId)
            return
        }
        item.weather = cachedWeather
        if (!cachedWeather.isUpdated) {
            if (hasError) {
                return
            }
            item.isWeatherLoading = true
            weatherCache.invalidate(locationId)
            weatherCache.startLoading(locationId)
        }
    }

    private fun isHomeFirstItem(): Boolean {
        val first = suggestionsEvent.value.firstOrNull() ?: return false
        return first.isHome
    }

    fun onGeoLocationChanged() {
        // The home row is replaced only in the default state and only when it is first, for
        // example not while search results are listed.
        if ((locationManager.isGeoLocationEnabled || homeReplacePending)
            && stateEvent.value == ControllerState.STATE_DEFAULT
            && isHomeFirstItem()
        ) {
            homeReplacePending = false
            replaceHomeItem()
        }
    }

    fun onHomeSearchCancel() {
        navigationEvent.fire(NavigationCommand(12))
        if (homeSearchActive) {
            finishHomeSearch()
        }
    }

    fun onNavigateBack(): Boolean {
        // Search or home search is left first; only otherwise does the screen close. It always
        // reports the back press as handled.
        if (homeSearchActive) {
            finishHomeSearch()
            return true
        }
        if (isSearchActive) {
            finishHomeSearch()
            return true
        }
        selectLocationAndClose(homeSelectionId, needsHomeRefresh)
        return true
    }

    private fun trackHome() {
        Logger.log("trackHome()")
        // Offline, manual home search opens and any active home search is ended.
        if (!NetworkStatus.isOnline) {
            showHomeSearchNavigation()
            if (homeSearchActive) {
                finishHomeSearch()
            }
            return
        }
        if (isPermissionRequired) {
            val permission = Permission.LOCATION
            if (permissionController.isGranted(permission)) {
                notifyPermissionGranted()
                return
            }
            if (permissionController.canRequest(permission)) {
                requestLocationPermission(object : PermissionCallback {
                    override fun onPermissionResult(grantResults: IntArray) {
                        // An empty result array counts as denied. In remote mode the result is
                        // handled by onInitialHomeSearchPermissionResult.
                        val granted = grantResults.isNotEmpty() && permissionController.helper.isGranted(grantResults)
                        if (isFromRemote) {
                            onInitialHomeSearchPermissionResult(granted)
                            return
                        }
                        if (granted) {
                            enableGeoLocation()
                            return
                        }
                        startHomeSearch()
                    }
                })
                return
            }
        }
        enableGeoLocation()
    }

    private fun onInitialHomeSearchPermissionResult(granted: Boolean) {
        // A denial leaves everything unchanged. A grant makes the last geolocated id the fixed
        // home and closes with home "#home" reported through a null selection.
        if (!granted) {
            return
        }
        enableGeoLocation()
        recentsChanged = true
        needsHomeRefresh = true
        homeSelectionId = "#home"
        val lastGeoLocationId = locationManager.lastGeoLocationId
        Logger.debug(TAG, "onInitialHomeSearchPermissionResult: fixedId=$lastGeoLocationId")
        locationManager.fixedHomeId = lastGeoLocationId
        locationManager.isGeoLocationEnabled = true
        selectLocationAndClose(null, true)
    }

    private fun enableGeoLocation() {
        // Manager changes are applied before the list is rebuilt, so createHomeItem sees
        // geolocation enabled.
        locationManager.isGeoLocationEnabled = true
        locationManager.invalidate()
        locationManager.apply()
        showCurrentLocation = false
        // Remote mode closes at once without updating the home choice recorded below.
        if (isFromRemote) {
            selectLocationAndClose(null, false)
            return
        }
        if (homeSearchActive) {
            finishHomeSearch()
        } else {
            refreshRecents()
        }
        homeSelectionId = locationManager.lastGeoLocationId
        needsHomeRefresh = true
    }

    private fun resetSearchState() {
        suggestionList = null
        cancelSearch()
        suggestionsEvent.value = ArrayList()
        // The list is emptied, and the state returns to home search or default depending on the
        // mode.
        stateEvent.value = if (homeSearchActive) ControllerState.STATE_HOME_SEARCH else ControllerState.STATE_DEFAULT
    }

    /** Possible state values for the controller. */
    enum class ControllerState {
        STATE_NOT_SET, STATE_DEFAULT, STATE_PROGRESS, STATE_ERROR, STATE_NO_RESULTS, STATE_HOME_SEARCH, STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
    }

    private inner class SearchTask : () -> Unit {
        /**
         * The flag is only ever set, never cleared; a cancelled task stays inert.
         */
        private var cancelled: Boolean = false

        fun setCancelled(value: Boolean) {
            cancelled = value
        }

        override fun invoke() {
            // Removing itself drops any other queued post of the same task before it searches.
            Clock.handler.removeCallbacks(this)
            if (!cancelled) {
                startSearch(searchText)
            }
        }
    }
}
