/*
 * Shows an ad banner in a row by passing the row view and the item's banner id to
 * BannerViewController, and removes it again on stop. The id from the last bind is kept so stop
 * removes that same banner. Calling stop before any bind throws, because bannerAdId is lateinit.
 */
package ui.banner

import android.view.View
import items.BannerItem
import items.ListItem
import logging.Logger
import ads.BannerViewController

class BannerItemViewHolder(itemView: View, private val bannerViewController: BannerViewController) : BannerViewHolderBase<ListItem>(
    itemView
) {
    private lateinit var bannerAdId: String
    private var active = false
    init {
        isHighlighted = true
    }

    override fun bindItem(position: Int, item: ListItem) {
        bindBanner(position, item as BannerItem)
    }

    override val isSelected: Boolean
        get() = active

    override fun setSelected(value: Boolean) {
        active = value
    }

    /**
     * SwipeCallback calls this only for rows it lets move, and this holder gets no movement flags
     * while active and isSwipeable stay false.
     */
    override fun setDragging(dragging: Boolean) {
        throw IllegalStateException("Not available")
    }

    fun bindBanner(position: Int, item: BannerItem) {
        val adId = checkNotNull(item.bannerAdId)
        bannerAdId = adId
        bannerViewController.showBanner(adId, itemView)
    }

    fun stop() {
        log("stop")
        bannerViewController.removeBanner(bannerAdId)
    }

    private fun log(s: String) {
        if (LOG_ENABLED) Logger.e("BannerItemViewHolder", "$this : $s")
    }

    companion object {
        private var LOG_ENABLED = true
    }
}
