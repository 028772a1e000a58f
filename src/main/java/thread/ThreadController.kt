package thread

import android.os.Handler
import android.os.Looper

/** Runs blocks on the thread of its looper. */
class ThreadController(looper: Looper) {
    private val handler = Handler(looper)

    fun post(block: () -> Unit) {
        handler.post(block)
    }

    companion object {
        val main: ThreadController
            get() = ThreadController(Looper.getMainLooper())
    }
}
