/*
 * Binds one AdItem to a row view and sends its info presses, icon clicks, row clicks and action
 * clicks to BannerEventHub. Child views are looked up once, and the nullable ones are skipped when
 * the inflated layout lacks them. Each bindAdItem call first resets what a recycled holder may
 * carry, such as elevation, the long-click listener and a disabled info button. It then sets
 * visibility and listeners from the item.
 */
package ui.banner

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.google.android.material.button.MaterialButton
import app.R
import items.AdItem
import items.ListItem
import res.ResourceIds

/**
 * swipeable and selected only seed the first state, because BannerAdapter overwrites both from the
 * item before each bind.
 */
class AdItemViewHolder(
    view: View,
    private val callback: BannerEventHub,
    swipeable: Boolean,
    selected: Boolean
) :
    BannerViewHolderBase<ListItem>(view) {
    private var selected = false
    private val titleView: TextView
    private val iconView: ImageView
    private val infoButton: View
    private val descriptionView: TextView?
    private val progressBar: ProgressBar?
    private val actionButton: Button?
    private val mediaContainer: View?
    private val detailsPanel: View?
    private val footerView: TextView?
    var onLongPressCallback: ((BannerViewHolderBase<in ListItem>) -> Unit)? = null
    /**
     * The layout must hold title, icon and info_button, while description, progress,
     * action_button, media_container, details_panel and footer stay null when missing.
     */
    init {
        titleView = view.findViewById(R.id.title)
        iconView = view.findViewById(R.id.icon)
        infoButton = view.findViewById(R.id.info_button)
        descriptionView = view.findViewById(R.id.description)
        progressBar = view.findViewById(R.id.progress)
        actionButton = view.findViewById(R.id.action_button)
        mediaContainer = view.findViewById(R.id.media_container)
        detailsPanel = view.findViewById(R.id.details_panel)
        footerView = view.findViewById(R.id.footer)
        isSwipeable = swipeable
        this.selected = selected
    }

    /**
     * Items that are not AdItem are left unbound, so the row keeps whatever it showed last.
     */
    override fun bindItem(position: Int, item: ListItem) {
        if (item is AdItem) {
            bindAdItem(position, item)
        }
    }

    override val isSelected: Boolean
        get() = selected

    override fun setSelected(value: Boolean) {
        this.selected = value
    }

    private var dragging = false
    override fun setDragging(dragging: Boolean) {
        val elevation = if (dragging) 16f else 0f
        ViewCompat.setElevation(itemView, elevation)
        this.dragging = dragging
    }

    @SuppressLint("ClickableViewAccessibility")
    fun bindAdItem(position: Int, item: AdItem) {
        // Elevation is reset because a recycled holder may still be raised from a drag through
        // setDragging.
        ViewCompat.setElevation(itemView, 0F)
        val highlighted = item.highlighted
        titleView.text = item.title
        val isLoading = item.loading
        // The icon hides for IconType.NONE and also while the item is loading, so a loading row
        // shows no icon of any type.
        val keepIconVisible = item.iconType != AdItem.IconType.NONE && !isLoading
        iconView.visibility = if (keepIconVisible) View.VISIBLE else View.GONE
        if (keepIconVisible) {
            iconView.setImageResource(ItemIcons.iconFor(item.iconType))
        }
        // Cleared first so a holder recycled from a selected row does not keep reporting long
        // presses.
        itemView.setOnLongClickListener(null)
        if (item.selected) itemView.setOnLongClickListener { onLongPressCallback?.invoke(this); true }
        // Re-enabled on every bind because a press disables the button until the next bind, so
        // repeated taps post only one PressEvent.
        infoButton.isEnabled = true
        infoButton.visibility = if (item.hasInfoButton) View.VISIBLE else View.GONE
        infoButton.setOnClickListener(
            View.OnClickListener { view: View ->
                infoButton.isEnabled = false
                callback.postPress(view, item)
            })
        // A clickable icon fires once: the listener removes itself before posting, so further taps
        // do nothing until the row is bound again.
        if (keepIconVisible && item.isIconClickable) {
            iconView.isEnabled = true
            iconView.setOnClickListener(
                View.OnClickListener {
                    iconView.setOnClickListener(null)
                    callback.postIconClick(item)
                }
            )
        } else {
            iconView.isEnabled = false
            iconView.setOnClickListener(null)
        }
        // On a selected row, touching the icon reports a long press at once, with no delay.
        // Returning true on ACTION_DOWN keeps the view's own touch handling from seeing that
        // press.
        if (item.selected) {
            iconView.isEnabled = true
            iconView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, e: MotionEvent): Boolean {
                    var result = false
                    if (e.action == MotionEvent.ACTION_DOWN) {
                        onLongPressCallback?.invoke(this@AdItemViewHolder)
                        result = true
                    }
                    return result
                }
            })
        } else {
            iconView.setOnTouchListener(null)
        }
        itemView.setOnClickListener(
            View.OnClickListener {
                callback.postItemClick(item)
            }
        )
        // TextUtils.isEmpty treats null and an empty string alike, so either one hides the
        // description.
        val hasDescription = !TextUtils.isEmpty(item.description)
        // The action appears only on highlighted rows, whose layout must hold a MaterialButton for
        // the cast below.
        val keepActionVisible = highlighted && item.hasAction
        descriptionView?.visibility = if (hasDescription) View.VISIBLE else View.GONE
        if (hasDescription) {
            descriptionView?.text = item.description
        }
        // Progress and action visibility are set only on highlighted rows, and on other rows these
        // views stay as inflated.
        if (highlighted) {
            progressBar?.visibility = if (isLoading) View.VISIBLE else View.GONE
            actionButton?.visibility = if (item.hasAction) View.VISIBLE else View.GONE
        }
        if (keepActionVisible) {
            (actionButton as MaterialButton).setIconResource(ItemIcons.iconFor(item.actionIcon))
            actionButton.iconPadding = itemView.context.resources
                .getDimensionPixelSize(R.dimen.action_button_icon_padding)
            actionButton.text = item.actionText
            actionButton.setOnClickListener(
                View.OnClickListener { view: View? ->
                    callback.postAction(
                        item
                    )
                }
            )
        }
        // The panel shows when a progress or a badge is due, and its badge text, badge icon and
        // progress bar then toggle separately.
        if (detailsPanel != null) {
            val showDetails = item.showProgress || item.badge != null
            detailsPanel.visibility = if (showDetails) View.VISIBLE else View.GONE
            val badge = item.badge
            val hasBadge = badge != null
            val badgeTextView = detailsPanel.findViewById<TextView>(R.id.badge_text)
            badgeTextView.setVisibility(if (hasBadge) View.VISIBLE else View.GONE)
            val badgeIconView = detailsPanel.findViewById<ImageView>(R.id.icon)
            badgeIconView.setVisibility(if (hasBadge) View.VISIBLE else View.GONE)
            if (badge != null) {
                badgeTextView.setText(badge.getText())
                // The drawable id is an offset from iconBase(): a base id B and index 3 give B +
                // 3, so the index must match the order of those resources.
                badgeIconView.setImageResource(ResourceIds.iconBase() + badge.getIconIndex())
            }
            val progress = detailsPanel.findViewById<ProgressBar>(R.id.details_progress)
            progress.setVisibility(if (item.showProgress) View.VISIBLE else View.GONE)
        }
        // Shown only when the layout has a footer and the item has footer text; an empty but
        // non-null text still shows the view.
        val hasFooter = footerView != null && item.footerText != null
        footerView?.visibility = if (hasFooter) View.VISIBLE else View.GONE
        if (hasFooter) {
            footerView.text = item.footerText
        }
    }
}
