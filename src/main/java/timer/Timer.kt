/*
 * Repeats one Runnable on a main-looper Handler and fires onTick from it; start resets the count
 * and schedules the first tick after delayMs, and stop removes any pending post.
 */
package timer

import android.os.Handler
import android.os.Looper
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/** Fires onTick on the main thread every delayMs, repeatCount times (0: until stopped). */
class Timer(private val delayMs: Long, private val repeatCount: Int) {
    val onTick = Signal<Event>()
    private val handler = Handler(Looper.getMainLooper())
    private var ticks = 0
    private val tick = object : Runnable {
        override fun run() {
            ticks++
            if (repeatCount == 0 || ticks < repeatCount) handler.postDelayed(this, delayMs)
            onTick.fire(Event("tick"))
        }
    }

    fun start() {
        stop()
        ticks = 0
        handler.postDelayed(tick, delayMs)
    }

    fun stop() {
        handler.removeCallbacks(tick)
    }
}
