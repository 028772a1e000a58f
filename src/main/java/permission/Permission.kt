/*
 * Wraps Android's runtime permission checks. Permission maps each app permission to its Android
 * name, and DefaultPermissionController checks it against the context. PermissionHelper reads the
 * result array that a permission request returns. The request itself is left to the caller, who
 * passes the grant results to a PermissionCallback.
 */
package permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import yo.lib.mp.model.YoModel

enum class Permission(val androidName: String) {
    LOCATION(Manifest.permission.ACCESS_FINE_LOCATION)
}

interface PermissionCallback {
    fun onPermissionResult(grantResults: IntArray)
}

class PermissionHelper(private val context: Context) {
    val isSupported: Boolean
        get() = context.getSystemService(Context.LOCATION_SERVICE) != null

    /**
     * all() is true on an empty array, so a result with no entries counts as granted.
     */
    fun isGranted(grantResults: IntArray): Boolean = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}

interface PermissionController {
    val helper: PermissionHelper

    fun isGranted(permission: Permission): Boolean

    /** True while the permission isn't held, so asking for it can still give it. */
    fun canRequest(permission: Permission): Boolean
}

/** Android's own permission checks. */
class DefaultPermissionController(private val context: Context = YoModel.context) : PermissionController {
    override val helper = PermissionHelper(context)

    override fun isGranted(permission: Permission): Boolean =
        context.checkSelfPermission(permission.androidName) == PackageManager.PERMISSION_GRANTED

    /**
     * Goes only by whether the permission is held; any other state that Android keeps is not
     * checked.
     */
    override fun canRequest(permission: Permission): Boolean = !isGranted(permission)
}
