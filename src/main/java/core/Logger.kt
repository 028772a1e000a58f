/*
 * Writes to Android's Log. warn and log use the fixed tag "app", and the other methods take the
 * caller's tag.
 */
package core

import android.util.Log

object Logger {
    private const val TAG = "app"

    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun warn(msg: String) {
        Log.w(TAG, msg)
    }

    fun log(msg: String) {
        Log.i(TAG, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
