// Stand-in for the analytics service.
package core

/** Stand-in for the analytics service: it only logs the events. */
class Analytics {
    fun logEvent(name: String, params: Map<String, Any>?) {
        Logger.info("Analytics", "$name $params")
    }

    companion object {
        val instance = Analytics()
    }
}
