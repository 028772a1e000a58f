package events

import rs.lib.mp.event.Signal

/** A signal that its owner posts to; clear() drops the listeners. */
class EventChannel<T> : Signal<T>() {
    fun post(value: T) = fire(value)

    fun clear() = removeAll()
}
