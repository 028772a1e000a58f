/*
 * Gives the wall-clock time, the main ThreadController, and a main-looper handler that posts plain
 * Kotlin blocks and can later cancel them.
 */
package core

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import thread.ThreadController

object Clock {
    fun now(): Long = System.currentTimeMillis()

    fun threadController(): ThreadController = ThreadController.main

    /** Runs blocks on the main thread; a block is its own token for removeCallbacks. */
    val handler = MainHandler()

    class MainHandler {
        // The Handler is created lazily, on the first post, and not when Clock is first used.
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        fun post(f: () -> Unit) = postDelayed(f, 0)

        fun postDelayed(f: () -> Unit, ms: Long) {
            // f is passed as the message token. removeCallbacks drops every pending post made with
            // that same function instance, so cancelling needs the identical reference.
            handler.postAtTime({ f() }, f, SystemClock.uptimeMillis() + ms)
        }

        fun removeCallbacks(f: () -> Unit) {
            handler.removeCallbacksAndMessages(f)
        }
    }
}
