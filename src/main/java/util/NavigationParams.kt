/*
 * Collects string and boolean navigation arguments by key; a repeated key overwrites the earlier
 * value.
 */
package util

class NavigationParams {
    val values = HashMap<String, Any>()

    fun putString(key: String, value: String) {
        values[key] = value
    }

    fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }
}
