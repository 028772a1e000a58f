/*
 * A fun interface, so a lambda converts to a listener. EventHandler and createEventHandler are
 * other names for the same type.
 */
package rs.lib.mp.event

fun interface EventListener<T> {
    fun onEvent(value: T)
}

typealias EventHandler<T> = EventListener<T>

fun <T> createEventHandler(block: (T) -> Unit): EventHandler<T> = EventListener(block)
