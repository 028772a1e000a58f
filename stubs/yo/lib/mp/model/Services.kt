// Stand-ins for the remote-config service and the licence check.
package yo.lib.mp.model

/** Stand-in for the remote-config service: it answers the defaults that ship with the app. */
class RemoteConfig(private val defaults: Map<String, Boolean>) {
    fun getBoolean(key: String): Boolean = defaults[key] ?: false
}

/** Stand-in for the licence check: the user has not paid. */
open class LicenseManager {
    open val isUnlimited: Boolean get() = false
    open val isTrial: Boolean get() = false
}
