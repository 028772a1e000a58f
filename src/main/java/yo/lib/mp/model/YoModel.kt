/*
 * Holds the app-wide model. init keeps the application context and opens the "settings"
 * preferences. It then reads the bundled default home from a raw JSON resource, loads the known
 * locations and builds the LocationManager around that home.
 */
package yo.lib.mp.model

import android.content.Context
import android.content.SharedPreferences
import app.R
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import rs.lib.mp.json.JsonUtils

/**
 * The app's model. init loads it from the app's storage; call it once at the start.
 */
object YoModel {
    lateinit var context: Context
        private set
    private lateinit var settings: Settings
    lateinit var locationManager: LocationManager
        private set
    val remoteConfig = RemoteConfig(mapOf("show_weather_in_location_search" to true))
    var licenseManager = LicenseManager()
    val store = Store.GOOGLE

    fun init(context: Context) {
        this.context = context.applicationContext
        // The order matters: LocationInfoCollection.load reads getSettings(), and LocationManager
        // reads context, so both must be set before those calls.
        settings = Settings(context.getSharedPreferences("settings", Context.MODE_PRIVATE))
        licenseManager = LicenseManager()
        val defaultHome = context.resources.openRawResource(R.raw.default_home).bufferedReader().use { it.readText() }
        val home = LocationInfo.fromJson(JsonUtils.parse(defaultHome))
        LocationInfoCollection.load(home)
        locationManager = LocationManager(settings, home.id)
    }

    /**
     * Throws until init has run, because settings is lateinit.
     */
    fun getSettings(): Settings = settings
}

class Settings(private val prefs: SharedPreferences) {
    fun has(key: String) = prefs.contains(key)

    fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * apply() writes to disk in the background, but the new value can be read back at once.
     */
    fun setString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    /**
     * A missing key reads as 0.
     */
    fun getLong(key: String): Long = prefs.getLong(key, 0L)

    fun setLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()
}

enum class Store {
    GOOGLE, HUAWEI
}
