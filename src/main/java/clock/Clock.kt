/*
 * Makes core.Clock usable under the name clock.Clock.
 */
package clock

typealias Clock = core.Clock
