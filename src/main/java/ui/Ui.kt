/*
 * Plain holders for an error to show, a navigation target with optional arguments, and a
 * permission request with its callback.
 */
package ui

import permission.Permission
import permission.PermissionCallback
import util.NavigationParams

class ErrorMessage(val text: String, val isNetworkError: Boolean)

class NavigationCommand(val id: Int, val params: NavigationParams? = null)

class PermissionRequest(val permissions: Array<Permission>) {
    var callback: PermissionCallback? = null
}
