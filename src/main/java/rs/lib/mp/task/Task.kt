package rs.lib.mp.task

import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import thread.ThreadController

/**
 * A unit of work run on its dispatcher's thread. doRun does the work; a task that finishes later
 * sets isAsync and calls done or fail itself. A failure fires onErrorSignal; when a listener calls
 * preventDefault on a task that the user can retry, the task waits for its handle instead of
 * finishing.
 */
open class Task(private val parentDispatcher: ThreadController = ThreadController.main) {
    val onFinishSignal = Signal<Event>()
    val onErrorSignal = Signal<Event>()
    var error: RsError? = null
    var isCancelled = false
        private set
    var userCanRetryAfterError = false
    var manual = false
    protected open val isAsync = false

    fun start() {
        parentDispatcher.post(::run)
    }

    fun cancel() {
        isCancelled = true
    }

    private fun run() {
        if (isCancelled) return
        error = null
        try {
            doRun()
        } catch (e: Exception) {
            fail(RsError(e.message ?: e.toString()))
            return
        }
        if (!isAsync) done()
    }

    open fun doRun() {
    }

    protected fun done() {
        if (isCancelled) return
        onFinishSignal.fire(TaskEvent(this))
    }

    protected fun fail(e: RsError) {
        if (isCancelled) return
        error = e
        val event = TaskEvent(this)
        onErrorSignal.fire(event)
        if (event.isDefaultPrevented && userCanRetryAfterError) {
            event.handle = TaskHandle()
            return
        }
        done()
    }

    inner class TaskHandle {
        /** Runs the task again when retry is set, otherwise finishes it with its error. */
        fun complete(retry: Boolean, byUser: Boolean) {
            if (retry) start() else done()
        }
    }
}

class TaskEvent(val task: Task) : Event("task") {
    var isDefaultPrevented = false
        private set
    var handle: Task.TaskHandle? = null

    fun preventDefault() {
        isDefaultPrevented = true
    }
}

class TaskSequence : Task()
