package ui.banner

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import items.ListItem

/**
 * Base view holder class, deals only with base properties.
 * @param T list item type
 */
abstract class BannerViewHolderBase<T : ListItem>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * SwipeCallback reads this to allow left and right swipes.
     */
    var isSwipeable: Boolean = false
    /**
     * BannerItemViewHolder sets this to true on creation. The base class never reads it.
     */
    var isHighlighted: Boolean = false

    /**
     * Bind data for an item
     * @param position view holder position
     * @param item item to bind
     */
    abstract fun bindItem(position: Int, item: T)

    /**
     * An item in selected state is one that can be dragged to another position
     * @return the item is selected
     */
    abstract val isSelected: Boolean

    /**
     * An item in selected state is one that can be dragged to another position
     * @param value the item is selected
     */
    abstract fun setSelected(value: Boolean)

    /**
     * Called when the item view starts or stops being moved by the user
     * @param dragging the item view is being moved
     */
    abstract fun setDragging(dragging: Boolean)
}
