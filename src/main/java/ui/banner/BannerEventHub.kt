/*
 * Gathers the banner list's row events into four EventChannels that other code subscribes to, and
 * clearAll empties all four together. Each post method feeds exactly one channel, following the
 * mapping in the doc comments below, so a listener picks its channel by that mapping.
 */
package ui.banner

import android.view.View
import items.AdItem
import items.ListItem
import events.EventChannel

class BannerEventHub {
    /**
     * Posted when the info button is pressed
     */
    val pressEvents: EventChannel<PressEvent> = EventChannel()

    /**
     * Posted by [postIconClick]
     */
    val actionEvents: EventChannel<ListItem?> = EventChannel()

    /**
     * Posted by [postItemClick]
     */
    val iconEvents: EventChannel<ListItem?> = EventChannel()

    /**
     * Posted by [postAction]
     */
    val itemEvents: EventChannel<ListItem?> = EventChannel()

    /**
     * Clears all channels
     */
    fun clearAll() {
        actionEvents.clear()
        iconEvents.clear()
        pressEvents.clear()
        itemEvents.clear()
    }

    fun postAction(item: AdItem) {
        itemEvents.post(item)
    }

    fun postIconClick(item: AdItem ) {
        actionEvents.post(item)
    }

    fun postItemClick(item: AdItem) {
        iconEvents.post(item)
    }

    fun postPress(view: View, item: AdItem) {
        pressEvents.post(PressEvent(view, item))
    }
}
