/*
 * Loads JSON over HTTP as an asynchronous Task. doRun starts a background thread for the GET and
 * returns at once. Because isAsync is true, Task.run does not finish the task itself. The result
 * is posted to the main thread, where it is parsed, passed to onLoad and stored, and then done or
 * fail ends the task.
 */
package rs.lib.mp.json

import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import thread.ThreadController

/**
 * GETs the url on a background thread and finishes on the main thread with the parsed json.
 */
open class JsonLoadTask(val url: String) : Task() {
    var json: JsonElement? = null
        private set
    /**
     * Set before parsing, so debugGetData returns the raw text even when parsing fails.
     */
    private var data: String? = null
    override val isAsync = true

    override fun doRun() {
        val main = ThreadController.main
        thread {
            // runCatching keeps a network exception until the main thread, so it fails the task
            // there instead of on the worker thread.
            val result = runCatching { get(url) }
            main.post {
                try {
                    val text = result.getOrThrow()
                    data = text
                    val element = JsonUtils.parse(text)
                    onLoad(element)
                    // json is set only after onLoad returns, so when onLoad throws, json stays
                    // null and the task fails.
                    json = element
                    done()
                } catch (e: Exception) {
                    fail(RsError(e.message ?: e.toString()))
                }
            }
        }
    }

    /** Reads the loaded json; throwing here fails the task. */
    protected open fun onLoad(json: JsonElement) {
    }

    fun debugGetData(): String? = data

    companion object {
        fun get(url: String): String {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            // Connecting and reading each time out after 10 seconds. Reading inputStream throws on
            // an HTTP error status, and that exception fails the task.
            connection.readTimeout = 10000
            try {
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // The connection is closed whether reading succeeds or throws.
                connection.disconnect()
            }
        }
    }
}
