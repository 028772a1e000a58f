/*
 * Carries the pressed info button view and its item in an Event named "press".
 */
package ui.banner

import android.view.View
import items.ListItem
import rs.lib.mp.event.Event

class PressEvent : Event {
    val view: View
    val item: ListItem

    constructor(view: View, item: ListItem) : super("press") {
        this.view = view
        this.item = item
    }
}
