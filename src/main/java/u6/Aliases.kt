/*
 * Gives the core clock, logger, debug-flag and error-reporting types names in this package.
 */
package u6

typealias Clock = core.Clock
typealias Logger = core.Logger
typealias DebugFlags = core.DebugFlags
typealias ErrorReporting = core.ErrorReporting
