/*
 * Keeps the server base URLs in the settings, reading them on every access, and builds location
 * search URLs.
 */
package yo.lib.mp.model.server

import java.net.URLEncoder
import yo.lib.mp.model.YoModel

/** The servers' addresses are settings. */
object YoServer {
    /**
     * Needs YoModel.init to have run, because each access reads the settings.
     */
    var locationServerUrl: String
        get() = YoModel.getSettings().getString("locationServerUrl") ?: ""
        set(value) = YoModel.getSettings().setString("locationServerUrl", value)
    var weatherServerUrl: String
        get() = YoModel.getSettings().getString("weatherServerUrl") ?: ""
        set(value) = YoModel.getSettings().setString("weatherServerUrl", value)
    var commentsServerUrl: String
        get() = YoModel.getSettings().getString("commentsServerUrl") ?: ""
        set(value) = YoModel.getSettings().setString("commentsServerUrl", value)
}

object LocationServer {
    /**
     * Only the query is URL-encoded: base S, query "new york", lang "en", limit 5 and kind
     * "search" give "S/search?q=new+york&lang=en&limit=5".
     */
    fun composeLocationSearchUrl(serverUrl: String, query: String, lang: String, limit: Int, kind: String): String =
        "$serverUrl/$kind?q=${URLEncoder.encode(query, "UTF-8")}&lang=$lang&limit=$limit"
}
