/*
 * Exposes the current list items to whatever shows them.
 */
package ui.banner

import items.ListItem

interface ItemProvider {
    val items: List<ListItem>
}
