/*
 * Decides for each row which drag and swipe moves ItemTouchHelper allows, based on the holder's
 * isSelected and isSwipeable. It passes finished swipes and moves to listeners as layout
 * positions. Long presses never start a drag here, so drags begin only when other code asks the
 * helper to start one. While a row is drawn during a gesture and when it is released, the holder
 * hears of it through setDragging.
 */
package ui.banner

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * ItemTouchHelper CallBacks
 */
class SwipeCallback : ItemTouchHelper.SimpleCallback(DRAG_DIRECTIONS, SWIPE_DIRECTIONS) {
    private var onMoveListener: ((Int, Int) -> Unit)? = null
    private var onClearedListener: (() -> Unit)? = null
    private var onSwipedListener: ((Int) -> Unit)? = null
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onSwipedListener?.invoke(viewHolder.layoutPosition)
    }

    fun setOnMoveListener(l: ((Int, Int) -> Unit)?) {
        onMoveListener = l
    }

    fun setOnSwipedListener(l: ((Int) -> Unit)?) {
        onSwipedListener = l
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Holders outside BannerViewHolderBase skip the dragging reset. It runs after super, which
        // restores the elevation it saved while the drag was drawn.
        if (viewHolder is BannerViewHolderBase<*>) {
            viewHolder.setDragging(false)
        }
        onClearedListener?.invoke()
    }

    public override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Both flag kinds go into one value: a selected, swipeable row gets UP|DOWN for drag and
        // LEFT|RIGHT for swipe. Holders not based on BannerViewHolderBase get 0 and cannot move.
        // Overriding this bypasses the directions passed to SimpleCallback.
        var dragFlags = 0
        if (viewHolder is BannerViewHolderBase<*>) {
            if (viewHolder.isSelected) {
                dragFlags = dragFlags or ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, DRAG_DIRECTIONS)
            }
            if (viewHolder.isSwipeable) {
                dragFlags = dragFlags or ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, SWIPE_DIRECTIONS)
            }
        }
        return dragFlags
    }

    /**
     * The unchecked cast holds because rows outside BannerViewHolderBase get no movement flags and
     * so are never drawn here.
     */
    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        (viewHolder as BannerViewHolderBase<*>).setDragging(isCurrentlyActive)
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    public override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // A target row that is not selected refuses the swap, while targets outside
        // BannerViewHolderBase accept it.
        if (target is BannerViewHolderBase<*>) {
            val isStatic = !target.isSelected
            if (isStatic) return false
        }
        val fromPos = viewHolder.layoutPosition
        val toPos = target.layoutPosition
        // The listener gets both layout positions, so dragging row 2 onto row 4 reports (2, 4).
        onMoveListener?.invoke(fromPos, toPos)
        return true
    }

    companion object {
        private const val DRAG_DIRECTIONS = ItemTouchHelper.DOWN or ItemTouchHelper.UP
        private const val SWIPE_DIRECTIONS = ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
    }
}
