/*
 * Base event that carries only a type string; TaskEvent passes "task".
 */
package rs.lib.mp.event

open class Event(val type: String)
