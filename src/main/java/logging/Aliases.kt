/*
 * Both names refer to core.Logger.
 */
package logging

typealias Log = core.Logger
typealias Logger = core.Logger
