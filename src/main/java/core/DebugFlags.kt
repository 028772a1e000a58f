package core

/**
 * Process-wide switches, all off by default; their values are public and settable.
 */
object DebugFlags {
    var isDebug = false
    var alwaysShowAds = false
    var isCrashReportingEnabled = false
}
