package items

open class ListItem {
    /** A selected row can be dragged. */
    var selected = false
    var swipeable = false
}

class AdItem : ListItem() {
    enum class IconType {
        MY_LOCATION, NEAR_ME, NONE, DRAG_HANDLE, FAVORITE, RECENT, AIRPORT
    }

    /** The text and the icon (an index from ResourceIds.iconBase()) of the row's details panel. */
    class Badge(private val text: String, private val iconIndex: Int) {
        fun getText() = text

        fun getIconIndex() = iconIndex
    }

    var highlighted = false
    var isLarge = false
    var title = ""
    var description: String? = null
    var loading = false
    var iconType = IconType.NONE
    var isIconClickable = false
    var hasInfoButton = false
    var hasAction = false
    var actionIcon = IconType.NONE
    var actionText: String? = null
    var showProgress = false
    var badge: Badge? = null
    var footerText: String? = null
}

class BannerItem(val bannerAdId: String?) : ListItem()
