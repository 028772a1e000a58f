/*
 * Maps each item icon type to its drawable resource. The when has no else branch, so it must list
 * every IconType, and NONE shares the recent icon.
 */
package ui.banner

import app.R
import items.AdItem

object ItemIcons {
    fun iconFor(iconType: AdItem.IconType): Int = when (iconType) {
        AdItem.IconType.NONE, AdItem.IconType.RECENT -> R.drawable.ic_recent
        AdItem.IconType.MY_LOCATION -> R.drawable.ic_home
        AdItem.IconType.NEAR_ME -> R.drawable.ic_near_me
        AdItem.IconType.FAVORITE -> R.drawable.ic_favorite
        AdItem.IconType.DRAG_HANDLE -> R.drawable.ic_drag_handle
        AdItem.IconType.AIRPORT -> R.drawable.ic_airport
    }
}
