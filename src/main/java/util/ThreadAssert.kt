/*
 * Throws IllegalStateException when called on the wrong side of the main thread; assertMain runs
 * the same check as assertMainThread.
 */
package util

import android.os.Looper

object ThreadAssert {
    fun assertMainThread() = check(Looper.getMainLooper().isCurrentThread) { "Not on the main thread" }

    fun assertNotMainThread() = check(!Looper.getMainLooper().isCurrentThread) { "On the main thread" }

    fun assertMain() = assertMainThread()
}
