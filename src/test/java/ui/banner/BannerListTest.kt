/*
 * Tests BannerAdapter in a RecyclerView laid out under Robolectric, together with SwipeCallback.
 * It checks the view type and bound views chosen from AdItem flags, banner rows shown through
 * BannerViewController, and clicks routed to the BannerEventHub signals and onHolderLongPress. It
 * also checks the swipe and drag flags, move and swipe listeners, and drag elevation. The adapter
 * reads its rows from the items list through ItemProvider, so tests change that list and then
 * rebind or lay out again.
 */
package ui.banner

import android.graphics.Canvas
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ItemTouchHelper.Callback.makeFlag
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.BannerViewController
import app.R
import com.google.android.material.button.MaterialButton
import items.AdItem
import items.AdItem.IconType
import items.BannerItem
import items.ListItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.EventListener

@RunWith(RobolectricTestRunner::class)
class BannerListTest {
    private val items = ArrayList<ListItem>()
    private val hub = BannerEventHub()
    /**
     * The provider returns the test's own list, so changes to items are seen at the next bind.
     */
    private val adapter = BannerAdapter(hub, BannerViewController(), object : ItemProvider {
        override val items get() = this@BannerListTest.items
    })
    private lateinit var rv: RecyclerView

    @Before
    fun setUp() {
        // Material views in the row layouts need a themed context, so the RecyclerView gets
        // AppTheme.
        rv = RecyclerView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        rv.layoutManager = LinearLayoutManager(rv.context)
    }

    private fun ad(block: AdItem.() -> Unit) = AdItem().apply(block)

    @Suppress("UNCHECKED_CAST")
    private fun show(vararg rows: ListItem): List<BannerViewHolderBase<in ListItem>> {
        items.addAll(rows)
        rv.adapter = adapter
        layout()
        // findViewHolderForAdapterPosition gives a holder only after layout, which is why show()
        // calls layout() first.
        return rows.indices.map { rv.findViewHolderForAdapterPosition(it) as BannerViewHolderBase<in ListItem> }
    }

    private fun layout() {
        // An exact 1080 by 1920 px size with a layout pass binds a holder for each row the tests
        // add.
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
    }

    private fun iconRes(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun highlightedWinsOverLargeAndOnlyHighlightedRowsShowTheAction() {
        val rows = show(
            ad { highlighted = true; isLarge = true; hasAction = true; actionIcon = IconType.MY_LOCATION; actionText = "Go" },
            ad { highlighted = true },
            ad { isLarge = true; hasAction = true },
            ad { hasAction = true })
        val types = items.indices.map(adapter::getItemViewType)
        // A highlighted row uses the same view type whether it is large or not, and highlighted,
        // large and plain rows have three different types.
        assertEquals(types[0], types[1])
        assertEquals(3, setOf(types[0], types[2], types[3]).size)
        val button = rows[0].itemView.findViewById<MaterialButton>(R.id.action_button)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals("Go", button.text.toString())
        assertEquals(rv.resources.getDimensionPixelSize(R.dimen.action_button_icon_padding), button.iconPadding)
        // IconType.MY_LOCATION on the action is shown with ic_home and the dimen padding.
        assertEquals(R.drawable.ic_home, shadowOf(button.icon).createdFromResId)
        // A highlighted row without an action keeps the button but hides it; large and plain
        // layouts have no button at all, only the details panel.
        assertEquals(View.GONE, rows[1].itemView.findViewById<View>(R.id.action_button).visibility)
        for (row in rows.drop(2)) {
            assertNull(row.itemView.findViewById(R.id.action_button))
            assertNotNull(row.itemView.findViewById(R.id.details_panel))
        }
    }

    @Test
    fun rowShowsTitleIconAndBadgeFromConsecutiveIconIds() {
        val row = show(ad { title = "Paris"; iconType = IconType.AIRPORT; badge = AdItem.Badge("Sunny", 2) })[0].itemView
        assertEquals("Paris", row.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(R.drawable.ic_airport, iconRes(row.findViewById(R.id.icon)))
        val panel = row.findViewById<View>(R.id.details_panel)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals("Sunny", panel.findViewById<TextView>(R.id.badge_text).text.toString())
        // Badge number 2 selects weather_2, and with a badge shown the details progress is hidden.
        assertEquals(R.drawable.weather_2, iconRes(panel.findViewById(R.id.icon)))
        assertEquals(View.GONE, panel.findViewById<View>(R.id.details_progress).visibility)
    }

    @Test
    fun bannerShowsThroughTheStandInAndARecycledHolderDropsItsOldOneUntilClearHolders() {
        val row = show(BannerItem("ad-1"))[0].itemView as ViewGroup
        // The banner row shows the controller's "Ad" view as its first child.
        assertEquals("Ad", (row.getChildAt(0) as TextView).text.toString())
        items[0] = BannerItem("ad-2")
        adapter.notifyDataSetChanged()
        layout()
        // Rebinding the same holder with ad-2 leaves one child, so the ad-1 view was removed
        // first.
        assertEquals(row, rv.findViewHolderForAdapterPosition(0)!!.itemView)
        assertEquals(1, row.childCount)
        adapter.clearHolders()
        // clearHolders takes the banner out of every bound row, leaving the row empty.
        assertEquals(0, row.childCount)
    }

    @Test
    fun pressesReachTheHubChannels() {
        val item = ad { highlighted = true; hasInfoButton = true; iconType = IconType.MY_LOCATION; isIconClickable = true; hasAction = true }
        val holder = show(item)[0]
        val row = holder.itemView
        val presses = ArrayList<PressEvent>().also { l -> hub.pressEvents.add(EventListener { l += it }) }
        val actions = ArrayList<ListItem?>().also { l -> hub.actionEvents.add(EventListener { l += it }) }
        val icons = ArrayList<ListItem?>().also { l -> hub.iconEvents.add(EventListener { l += it }) }
        val itemEvents = ArrayList<ListItem?>().also { l -> hub.itemEvents.add(EventListener { l += it }) }
        val info = row.findViewById<View>(R.id.info_button)
        info.performClick()
        assertSame(info, presses.single().view)
        assertSame(item, presses.single().item)
        // An info click sends the view and item on pressEvents and disables the info button.
        assertFalse(info.isEnabled)
        val icon = row.findViewById<View>(R.id.icon)
        icon.performClick()
        icon.performClick()
        // Two icon clicks give one action; rebinding enables the icon again, so the third click
        // counts.
        assertEquals(listOf(item), actions)
        adapter.onBindViewHolder(holder, 0)
        icon.performClick()
        assertEquals(listOf(item, item), actions)
        row.performClick()
        // A click on the row goes to iconEvents, and a click on the action button goes to
        // itemEvents.
        assertEquals(listOf(item), icons)
        row.findViewById<View>(R.id.action_button).performClick()
        assertEquals(listOf(item), itemEvents)
    }

    @Test
    fun selectedRowLongPressAndIconTouchReachOnHolderLongPress() {
        val pressed = ArrayList<Any>()
        adapter.onHolderLongPress = { pressed += it }
        val holder = show(ad { selected = true; iconType = IconType.DRAG_HANDLE })[0]
        val icon = holder.itemView.findViewById<View>(R.id.icon)
        holder.itemView.performLongClick()
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // For a selected row, a long press and a touch-down on the icon each report the holder.
        assertEquals(listOf<Any>(holder, holder), pressed)
        items[0] = ad { iconType = IconType.DRAG_HANDLE }
        // After rebinding with an unselected row, neither one reports, so pressed keeps 2 entries.
        adapter.onBindViewHolder(holder, 0)
        holder.itemView.performLongClick()
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(2, pressed.size)
    }

    @Test
    fun swipeOnlySwipeableAndDragOnlySelectedHolders() {
        val cb = SwipeCallback()
        val rows = show(ad { swipeable = true }, ad { selected = true }, ad { }, BannerItem("ad-1"))
        // A swipeable row may swipe left or right, a selected row may drag up or down, and a plain
        // ad or a banner gets no flags.
        assertEquals(makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT), cb.getMovementFlags(rv, rows[0]))
        assertEquals(makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP or ItemTouchHelper.DOWN), cb.getMovementFlags(rv, rows[1]))
        assertEquals(0, cb.getMovementFlags(rv, rows[2]))
        assertEquals(0, cb.getMovementFlags(rv, rows[3]))
    }

    @Test
    fun listenersGetPositionsAndNoMoveOntoUnselectedTarget() {
        val cb = SwipeCallback()
        val moves = ArrayList<Pair<Int, Int>>()
        val swipes = ArrayList<Int>()
        cb.setOnMoveListener { from, to -> moves += from to to }
        cb.setOnSwipedListener { swipes += it }
        val rows = show(ad { selected = true }, ad { selected = true }, ad { swipeable = true })
        // A move onto an unselected target is refused and not reported; onto a selected one it is
        // reported as (0, 1).
        assertFalse(cb.onMove(rv, rows[0], rows[2]))
        assertTrue(cb.onMove(rv, rows[0], rows[1]))
        assertEquals(listOf(0 to 1), moves)
        // The swipe listener gets the adapter position of the swiped row, here 2.
        cb.onSwiped(rows[2], ItemTouchHelper.LEFT)
        assertEquals(listOf(2), swipes)
    }

    @Test
    fun draggingSetsElevationAndClearViewResetsIt() {
        val cb = SwipeCallback()
        val row = show(ad { selected = true })[0]
        // Elevation rises only while a drag is active; clearView resets it, and drawing while not
        // active leaves it at 0.
        cb.onChildDraw(Canvas(), rv, row, 0f, 0f, ItemTouchHelper.ACTION_STATE_DRAG, true)
        assertTrue(row.itemView.elevation > 0f)
        cb.clearView(rv, row)
        assertEquals(0f, row.itemView.elevation)
        cb.onChildDraw(Canvas(), rv, row, 0f, 0f, ItemTouchHelper.ACTION_STATE_DRAG, false)
        assertEquals(0f, row.itemView.elevation)
    }
}
