// Stand-in for the crash-reporting service.
package core

/** Stand-in for the crash-reporting service: it only logs what would be sent. */
object ErrorReporting {
    fun setData(key: String, value: Any?) {
        Logger.info("ErrorReporting", "$key=$value")
    }

    fun setExtra(key: String, value: Any?) = setData(key, value)

    fun report(e: Throwable) {
        Logger.e("ErrorReporting", e.toString())
    }
}
