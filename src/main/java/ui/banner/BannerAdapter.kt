/*
 * Adapts the items from ItemProvider to RecyclerView rows, choosing one of four view types per
 * item and creating an AdItemViewHolder or a BannerItemViewHolder. Bound banner holders are kept
 * by position, so clearHolders can stop all their banners at once. onViewRecycled stops a banner
 * as its row leaves. Before each bind of an ad row, the adapter copies the item's selected and
 * swipeable flags and the long-press listener into the holder.
 */
package ui.banner

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import items.AdItem
import items.BannerItem
import items.ListItem
import ads.BannerViewController

/**
 * Renders items; the item views forward clicks to [BannerEventHub].
 */
class BannerAdapter(
    private val myCallback: BannerEventHub,
    private val myNativeBannerViewController: BannerViewController,
    private val myItemProvider: ItemProvider) : RecyclerView.Adapter<BannerViewHolderBase<in ListItem>>() {
    // listener to be called after 'long press'
    var onHolderLongPress: ((BannerViewHolderBase<in ListItem>) -> Unit)? = null
    /**
     * Keyed by the position a holder was last bound at. A later bind at the same position replaces
     * the entry, and recycling does not remove it.
     */
    private val holdersByPosition = SparseArray<BannerItemViewHolder>()

    private fun forEachHolder(action: (BannerItemViewHolder) -> Unit) {
        val n = holdersByPosition.size()
        for (i in 0 until n) {
            val key = holdersByPosition.keyAt(i)
            val holder = holdersByPosition[key]
            if (holder == null) continue
            action(holder)
        }
    }

    override fun getItemCount(): Int {
        return myItemProvider.items.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = myItemProvider.items[position]
        val type: Int
        if (item is AdItem) {
            // Highlighted wins over isLarge, so an item with both set gets TYPE_HIGHLIGHTED.
            type = if (item.highlighted) TYPE_HIGHLIGHTED else if (item.isLarge) TYPE_LARGE else TYPE_NORMAL
        } else if (item is BannerItem) {
            type = TYPE_BANNER
        } else {
            // Any other ListItem subtype fails here instead of getting a row.
            throw IllegalArgumentException("Unknown item type $item")
        }
        return type
    }

    /**
     * Stops all bound banners and forgets their holders
     */
    fun clearHolders() {
        forEachHolder { holder: BannerItemViewHolder -> holder.stop() }
        holdersByPosition.clear()
    }

    public override fun onBindViewHolder(holder: BannerViewHolderBase<in ListItem>, position: Int) {
        if (holder is AdItemViewHolder) {
            // Assigned on every bind so a change to onHolderLongPress also reaches holders that
            // already exist.
            holder.onLongPressCallback = onHolderLongPress
            val item = myItemProvider.items[position]
            holder.setSelected(item.selected)
            holder.isSwipeable = item.swipeable
        }
        holder.bindItem(position, myItemProvider.items[position])
        if (holder is BannerItemViewHolder) {
            holdersByPosition.put(position, holder)
        }
    }

    // A holder that leaves its row takes its banner down, so a rebind to another banner leaves none behind.
    override fun onViewRecycled(holder: BannerViewHolderBase<in ListItem>) {
        if (holder is BannerItemViewHolder) holder.stop()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolderBase<ListItem> {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (viewType == TYPE_BANNER) {
            val layoutId = R.layout.banner_item
            val itemView = inflater.inflate(layoutId, parent, false)
            return BannerItemViewHolder(itemView, myNativeBannerViewController)
        }
        // Only TYPE_NORMAL starts swipeable and selected, but onBindViewHolder overwrites both
        // from the item. TYPE_LARGE shares list_item with TYPE_NORMAL, and only TYPE_HIGHLIGHTED
        // inflates highlighted_item, the layout the action button cast relies on.
        val swipeable = viewType == TYPE_NORMAL
        val selected = viewType == TYPE_NORMAL
        val layoutId = if (viewType == TYPE_HIGHLIGHTED) R.layout.highlighted_item else R.layout.list_item
        val itemView = inflater.inflate(layoutId, parent, false)
        return AdItemViewHolder(itemView, myCallback, swipeable, selected)
    }

    companion object {
        private const val TYPE_HIGHLIGHTED = 0
        private const val TYPE_NORMAL = 1
        private const val TYPE_LARGE = 2
        private const val TYPE_BANNER = 3
    }
}
