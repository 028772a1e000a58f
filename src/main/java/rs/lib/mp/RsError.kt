/*
 * An error that carries only its message text; the tasks build it from exception messages.
 */
package rs.lib.mp

class RsError(val message: String)
