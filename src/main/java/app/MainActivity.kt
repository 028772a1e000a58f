/*
 * Runs the location search screen. LocationSearchController decides which rows exist, and this
 * activity turns them into items.ListItem objects for BannerAdapter. It routes the hub's icon,
 * action, item and long-press events back into controller calls. Every list-changing controller
 * event calls show(), which rebuilds rows and items together so that an item's index finds its
 * row. Permission, geolocation and selection events write to YoModel.locationManager, and a
 * selection finishes the activity. Lifecycle callbacks are forwarded to the controller, and its
 * saved state travels as a Bundle of booleans.
 */
package app

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.BannerViewController
import com.google.android.material.snackbar.Snackbar
import core.Logger
import items.AdItem
import items.BannerItem
import location.search.LocationItem
import location.search.LocationSearchController
import location.search.LocationSearchController.ControllerState
import rs.lib.mp.event.EventListener
import ui.PermissionRequest
import ui.banner.BannerAdapter
import ui.banner.BannerEventHub
import ui.banner.ItemProvider
import ui.banner.SwipeCallback
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.options.GeneralSettings
import location.search.AdItem as AdRow
import location.search.ListItem as Row

/**
 * The location search screen: joins LocationSearchController to the list of ui.banner.
 */
class MainActivity : Activity() {
    lateinit var controller: LocationSearchController
    private val hub = BannerEventHub()
    private lateinit var adapter: BannerAdapter
    private lateinit var searchField: EditText
    private var suggestions: List<Row>? = null
    private var rows: List<Row> = emptyList()
    private var items: List<items.ListItem> = emptyList()
    private var permissionRequest: PermissionRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model is initialised first because the lines below read YoModel.locationManager.
        YoModel.init(this)
        // A null savedInstanceState means a fresh start, so recreating the activity after a
        // configuration change does not count another session.
        if (savedInstanceState == null) GeneralSettings.countActivitySession()
        if (YoModel.locationManager.ipLocationInfo == null) YoModel.locationManager.detectIpLocation()
        setContentView(R.layout.activity_main)
        searchField = findViewById(R.id.search_field)
        val list = findViewById<RecyclerView>(R.id.list)
        val progress = findViewById<View>(R.id.search_progress)
        // c and controller are the same object; the lambdas below use the short local name.
        val c = LocationSearchController().also { controller = it }
        c.isPermissionRequired = true
        c.isFromRemote = intent.getBooleanExtra(EXTRA_FROM_REMOTE, false)
        // The provider reads the items field on every access, so each list that show() assigns is
        // seen by the adapter after it is notified.
        adapter = BannerAdapter(hub, BannerViewController(), object : ItemProvider {
            override val items get() = this@MainActivity.items
        })
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        val swipe = SwipeCallback()
        val touchHelper = ItemTouchHelper(swipe)
        touchHelper.attachToRecyclerView(list)
        // A long press starts a drag. The swipe and move listeners below hand removals and
        // reorders to the controller.
        adapter.onHolderLongPress = { touchHelper.startDrag(it) }
        swipe.setOnSwipedListener { c.onLocationItemSwiped(it) }
        swipe.setOnMoveListener { from, to -> c.onRecentMoved(from, to) }

        // rowOf maps the hub's item back to the controller's row. Icon clicks are handed on as
        // LocationItem rows.
        hub.iconEvents.add(EventListener { c.onLocationSelected(rowOf(it) as LocationItem) })
        hub.actionEvents.add(EventListener { c.onFavoriteClick(rowOf(it)) })
        hub.itemEvents.add(EventListener { c.onItemClick(rowOf(it)) })
        hub.pressEvents.add(EventListener { press ->
            val row = rowOf(press.item) as LocationItem
            // The once-listener is added before onMenuButtonClick, so the menu ids that the
            // controller fires in response are caught. It then removes itself, so repeated presses
            // do not stack menus.
            c.menuItemsEvent.addOnce(EventListener { ids ->
                val menu = PopupMenu(this, press.view)
                val titles = resources.getStringArray(R.array.location_menu)
                // Each id is used as the item id, as the sort order and as the index into the
                // location_menu string array.
                ids.forEach { menu.menu.add(0, it, it, titles[it]) }
                menu.setOnMenuItemClickListener { c.onMenuItemSelected(it.itemId, row); true }
                menu.show()
            })
            c.onMenuButtonClick(row)
        })

        // Clearing the stored suggestions makes show() fall back to the controller's
        // suggestionsEvent.value.
        c.suggestionsEvent.add(EventListener { suggestions = null; show() })
        c.suggestionsListEvent.add(EventListener { suggestions = it; show() })
        listOf(c.itemChangedEvent, c.itemInsertedEvent).forEach { it.add(EventListener { show() }) }
        c.itemsMovedEvent.add(EventListener { show() })
        // show() rebuilds the whole list first, then notifyItemMoved reports the move from it[0]
        // to it[1].
        c.itemsSwappedEvent.add(EventListener { show(); adapter.notifyItemMoved(it[0], it[1]) })
        // A removal refreshes the list and offers an undo that hands the same position and item
        // back to the controller.
        c.onPositionChanged = { position, item ->
            show()
            Snackbar.make(list, R.string.location_removed, Snackbar.LENGTH_LONG)
                .setAction(R.string.undo) { c.onUndoDeletionClick(position, item) }.show()
        }
        c.setSearchTextEvent.add(EventListener { searchField.setText(it) })
        c.resetEvent.add(EventListener { searchField.setText("") })
        c.stateEvent.add(EventListener { progress.visibility = if (it == ControllerState.STATE_PROGRESS) View.VISIBLE else View.GONE })
        c.loadingEvent.add(EventListener { progress.visibility = if (it) View.VISIBLE else View.GONE })
        // Both events carry a String and show it as a long toast.
        listOf(c.errorMessageEvent, c.noResultsMessageEvent).forEach { it.add(EventListener(::toast)) }
        c.showErrorEvent.add(EventListener { toast(it.text) })
        c.permissionRequestEvent.add(EventListener {
            permissionRequest = it
            // The request is stored so that onRequestPermissionsResult can pass the result to its
            // callback.
            requestPermissions(it.permissions.map { p -> p.androidName }.toTypedArray(), 1)
        })
        c.permissionGrantedEvent.add(EventListener {
            // Granting turns geolocation on and applies the change before following the device
            // position.
            YoModel.locationManager.isGeoLocationEnabled = true
            YoModel.locationManager.apply()
            followGeoLocation()
        })
        // The navigation request is only logged.
        c.navigationEvent.add(EventListener { Logger.info(TAG, "navigation to screen ${it.id} is outside this app") })
        c.selectedLocationEvent.add(EventListener { selection ->
            val manager = YoModel.locationManager
            val id = selection.id
            // A home selection, or one without an id, selects "#home". Any other id is put at the
            // front of the recents if it is not already there.
            if (selection.isHome || id == null) {
                manager.selectedId = "#home"
            } else {
                if (!manager.hasRecent(id)) manager.addRecent(0, id)
                manager.selectedId = id
            }
            // Changes are applied before the screen closes.
            manager.apply()
            finish()
        })

        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) = c.onSearchTextChanged(s.toString())
        })
        // Returns true, and so consumes the action, only for the search key. Other editor actions
        // stay unhandled.
        searchField.setOnEditorActionListener { v, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) c.onSearchTextSubmit(v.text.toString()) }
        }
        // Every saved key is read back as a Boolean, matching onSaveInstanceState, which writes
        // only booleans.
        savedInstanceState?.getBundle(KEY_CONTROLLER)?.let { state ->
            c.onRestoreInstanceState(state.keySet().associateWith { state.getBoolean(it) })
        }
        // onViewCreated comes last, so events it fires reach the listeners added above.
        c.onViewCreated()
    }

    /** The controller's current rows: the suggestions while searching, else its list. */
    private fun show() {
        // rows is a new ArrayList, so later changes to the source list cannot shift rows out of
        // step with items, which rowOf relies on.
        rows = ArrayList(suggestions ?: controller.suggestionsEvent.value)
        items = rows.map(::toItem)
        adapter.notifyDataSetChanged()
    }

    /**
     * items is built from rows in the same order, so equal indexes match. ListItem does not
     * override equals, so indexOf finds the identical object.
     */
    private fun rowOf(item: items.ListItem?): Row = rows[items.indexOf(item)]

    private fun toItem(row: Row): items.ListItem {
        // Ad rows become banner items, and every other row is handled as a LocationItem.
        if (row is AdRow) return BannerItem(row.adUnitId)
        row as LocationItem
        return AdItem().apply {
            title = row.name
            description = row.hint
            highlighted = row.isHome
            loading = row.isUpdating
            // The two enums list the same seven constant names, so each type is mapped by its
            // name.
            iconType = AdItem.IconType.valueOf(row.type.name)
            // The icon is clickable on the home row, and on recent rows that are not favorites.
            isIconClickable = row.isHome || (row.isRecent && !row.isFavorite)
            hasInfoButton = !row.isSearchable
            hasAction = row.showActions && row.actionLabel != null
            actionIcon = AdItem.IconType.valueOf(row.actionType.name)
            actionText = row.actionLabel
            showProgress = row.isWeatherLoading
            // A temperature of 21 gives the badge text "21°". sky becomes the badge's icon index.
            badge = row.weather?.let { AdItem.Badge("${it.temperature}°", it.sky) }
            footerText = row.timeText
            // selected marks the row as draggable.
            selected = row.isDraggable
            swipeable = row.isDeletable
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The stored callback gets the result once and is then dropped. followGeoLocation runs
        // either way and returns at once while geolocation is off.
        permissionRequest?.callback?.onPermissionResult(grantResults)
        permissionRequest = null
        followGeoLocation()
    }

    /** While geolocation is on, the place at the device's position becomes home and replaces the home row. */
    private fun followGeoLocation() {
        val manager = YoModel.locationManager
        if (!manager.isGeoLocationEnabled) return
        val task = GeoLocationRequestTask(manager.geoLocationMonitor)
        task.onFinishSignal.add(EventListener {
            // Without a locationInfo the task changes nothing. Otherwise the found place becomes
            // home and the controller is told.
            manager.selectHomeLocation(task.locationInfo ?: return@EventListener)
            controller.onGeoLocationChanged()
        })
        task.start()
    }

    override fun onStart() {
        super.onStart()
        controller.onViewStart()
        // The device position is requested again on every start.
        followGeoLocation()
    }

    override fun onResume() {
        super.onResume()
        controller.onResume()
    }

    override fun onStop() {
        controller.onViewStop()
        // Location changes are applied whenever the screen stops.
        YoModel.locationManager.apply()
        super.onStop()
    }

    override fun onDestroy() {
        controller.onViewDestroy()
        // The controller is disposed after onViewDestroy. Then adapter holders and hub listeners
        // are cleared, so no listener keeps the activity reachable.
        controller.dispose()
        adapter.clearHolders()
        hub.clearAll()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is not called, so the back key does not close the screen in this method; only the
        // controller decides.
        controller.onNavigateBack()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val state = HashMap<String, Any>()
        controller.onSaveInstanceState(state)
        // Every controller value is cast to Boolean, so a non-Boolean value throws
        // ClassCastException here.
        outState.putBundle(KEY_CONTROLLER, Bundle().apply { state.forEach { (key, value) -> putBoolean(key, value as Boolean) } })
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val KEY_CONTROLLER = "controller"
        /**
         * Read in onCreate as the controller's isFromRemote; it defaults to false.
         */
        const val EXTRA_FROM_REMOTE = "from_remote"
    }
}
