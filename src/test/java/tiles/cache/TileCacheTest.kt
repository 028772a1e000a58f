/*
 * Checks TileCache, a static cache of TileData keyed by TileParams: put, get and remove by key;
 * expiry set by an init time and a keep time; a clear timer on the main looper; and removal by
 * condition, which is posted to the looper. setUp empties the cache and sets a 60 s keep time, so
 * every test starts from the same state.
 */
package tiles.cache

import android.os.Looper.getMainLooper
import clock.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tile.TileLayer
import tile.TileParams
import tile.TileSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TileCacheTest {
    private val keep = 60_000L
    private val looper get() = shadowOf(getMainLooper())
    /**
     * Matches every tile whose x is not 2.
     */
    private val xNot2 = object : TileCache.Condition {
        override fun matches(tileData: TileData) = tileData.params.x != 2
    }

    private fun params(x: Int) = TileParams(x, 2, 3, 1f, TileLayer("roads", TileSource("osm")))
    /**
     * Builds a one-byte tile at (x, 2, 3) and puts it into the cache, so tiles differ only by x.
     */
    private fun tile(x: Int) = TileData(params(x), ByteArray(1)).also { TileCache.put(it) }

    @Before
    fun setUp() {
        TileCache.clearCache()
        TileCache.setKeepTime(keep)
    }

    @Test
    fun putGetRemoveShareOneEntryPerKey() {
        val data = tile(1)
        assertSame(data, TileCache.get(params(1)))
        assertNull(TileCache.get(params(2)))
        TileCache.remove(params(1))
        assertNull(TileCache.get(params(1)))
    }

    @Test
    fun setInitTimeKeepsOlderTimeWhileValidAndClearsWhenNot() {
        // t is two keep times after the current init time.
        val t = TileCache.getInitTime() + 2 * keep
        TileCache.setInitTime(t)
        tile(1)
        // t + 59 999 ms is still within the 60 000 ms keep time of t, so the init time stays t and
        // the tile is kept; at t + 60 000 the init time moves and the cache clears.
        TileCache.setInitTime(t + keep - 1)
        assertEquals(t, TileCache.getInitTime())
        assertEquals(1, TileCache.size())
        TileCache.setInitTime(t + keep)
        assertEquals(t + keep, TileCache.getInitTime())
        assertEquals(0, TileCache.size())
    }

    @Test
    fun clearWhenExpiredClearsAtOnceWhenKeepTimeHasPassed() {
        // A keep time equal to the time since init means the cache has already expired, so
        // clearing happens at once.
        TileCache.setKeepTime(Clock.now() - TileCache.getInitTime())
        tile(1)
        TileCache.clearWhenExpired()
        assertEquals(0, TileCache.size())
    }

    @Test
    fun clearWhenExpiredOtherwiseClearsWhenTimerFiresUnlessCancelled() {
        // Leaves 5 s before expiry: the timer clears the cache at 5 s, not at 4 s.
        TileCache.setKeepTime(Clock.now() - TileCache.getInitTime() + 5_000)
        tile(1)
        TileCache.clearWhenExpired()
        looper.idleFor(Duration.ofMillis(4_000))
        assertEquals(1, TileCache.size())
        looper.idleFor(Duration.ofMillis(1_000))
        assertEquals(0, TileCache.size())
        TileCache.setKeepTime(Clock.now() - TileCache.getInitTime() + 5_000)
        tile(1)
        TileCache.clearWhenExpired()
        TileCache.cancelClear()
        looper.idleFor(Duration.ofMillis(10_000))
        assertEquals(1, TileCache.size())
    }

    @Test
    fun removeMatchingRemovesOnlyMatchesOnTheThreadController() {
        (1..3).forEach { tile(it) }
        // Matches x 1 and 3; the removal is posted, so all 3 tiles remain until the looper runs
        // it, and then only x 2 is left.
        TileCache.removeMatching(xNot2)
        assertEquals(3, TileCache.size())
        looper.idle()
        assertNotNull(TileCache.get(params(2)))
        assertEquals(1, TileCache.size())
    }

    @Test
    fun removeMatchingOnEmptyCacheStartsNothing() {
        TileCache.removeMatching(xNot2)
        assertTrue(looper.isIdle)
    }
}
