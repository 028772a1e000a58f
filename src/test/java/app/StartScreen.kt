/*
 * Launches MainActivity with the stub servers and prints the text of each visible row, for looking
 * at the start screen.
 */
package app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: `mvn -B test -Dtest=StartScreen` launches MainActivity with the stub servers and prints its rows. */
@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @Test
    fun launch() {
        // Started before the activity, so the model and the server URLs are ready when it loads.
        val servers = StubServers()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        waitFor { list.childCount > 0 }
        println("Location search (${list.adapter!!.itemCount} rows):")
        // Only attached children are printed, while the header counts every adapter row, which may
        // be more.
        for (i in 0 until list.childCount) println("  " + texts(list.getChildAt(i)).joinToString(" | "))
        servers.stop()
    }

    private fun texts(view: View): List<String> = when {
        // An invisible view hides its whole subtree, and empty texts are dropped.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
