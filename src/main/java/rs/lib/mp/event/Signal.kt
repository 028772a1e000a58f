package rs.lib.mp.event

/**
 * Listeners are called in the order they were added; one added with addOnce is removed before
 * its first call.
 */
open class Signal<T> {
    private val listeners = ArrayList<EventListener<T>>()
    private val once = HashSet<EventListener<T>>()

    fun add(listener: EventListener<T>) {
        listeners.add(listener)
    }

    fun addOnce(listener: EventListener<T>) {
        listeners.add(listener)
        once.add(listener)
    }

    fun remove(listener: EventListener<T>) {
        listeners.remove(listener)
        once.remove(listener)
    }

    fun removeAll() {
        listeners.clear()
        once.clear()
    }

    fun fire(value: T) {
        for (listener in ArrayList(listeners)) {
            if (listener !in listeners) continue
            if (once.remove(listener)) listeners.remove(listener)
            listener.onEvent(value)
        }
    }

    /** For signals that carry no value: the listeners get Unit. */
    @Suppress("UNCHECKED_CAST")
    fun fire() = fire(Unit as T)
}

class ValueEvent<T>(initial: T) : Signal<T>() {
    var value: T = initial
        set(value) {
            field = value
            fire(value)
        }
}
