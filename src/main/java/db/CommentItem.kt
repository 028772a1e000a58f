package db

import bb.Commenter

class Counter {
    /** The number of root comments of the loaded landscape. */
    var count = 0
    var isModerator = false
}

class CommentItem {
    var hex = ""
    var parentHex: String? = null
    var depth = 0
    var timestamp = 0L
    var commenter: Commenter? = null
    var state = 0
    var message = ""
    var children: List<CommentItem> = emptyList()
    var canModerate = false

    /** Hangs the item under this one, one level deeper. */
    fun addChild(item: CommentItem) {
        item.parentHex = hex
        item.depth = depth + 1
        children = children + item
    }

    /** Items are the same comment when their hex ids are. */
    override fun equals(other: Any?) = other is CommentItem && other.hex == hex

    override fun hashCode() = hex.hashCode()
}
