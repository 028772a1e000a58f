/*
 * Turns the server's flat comment lists into trees of CommentItem. build creates an item for every
 * comment, hangs each one under its parent, and then sets depths top-down from the roots.
 * convertSubTree does the same below a copy of one item. createItem wraps a single posted comment.
 * canModerate on each item comes from the converter's own commenter, not from the comment's
 * author.
 */
package db

import bb.Comment
import bb.Commenter
import ab.ApiResponse

/**
 * Builds comment trees from the server's flat lists. The signed-in commenter's moderator flag
 * tells whether the items can be moderated.
 */
class CommentItemConverter {
    /**
     * Set by the caller; while it is null, every item is built with canModerate false.
     */
    var commenter: Commenter? = null

    /** Root comments (parent "root") with their replies under them. */
    fun convert(comments: List<Comment>, commenters: List<Commenter>): List<CommentItem> =
        build(comments, commenters, "root", 0)

    fun createItem(commenter: Commenter, postResponse: ApiResponse): CommentItem =
        toItem(checkNotNull(postResponse.comment), commenter)

    /** The parent, as a new item, with the replies of the list under it. */
    fun convertSubTree(parentItem: CommentItem, comments: List<Comment>, commenters: List<Commenter>): List<CommentItem> {
        // The parent is a fresh copy of the caller's item without its old children, so the
        // returned tree holds only the replies in this list.
        val parent = CommentItem().apply {
            hex = parentItem.hex
            parentHex = parentItem.parentHex
            depth = parentItem.depth
            timestamp = parentItem.timestamp
            commenter = parentItem.commenter
            state = parentItem.state
            message = parentItem.message
            canModerate = parentItem.canModerate
        }
        // The parent is left out of its own list, so it is not built a second time as one of its
        // own replies.
        val replies = comments.filter { it.hex != parentItem.hex }
        build(replies, commenters, parentItem.hex, parentItem.depth + 1).forEach(parent::addChild)
        return listOf(parent)
    }

    private fun build(comments: List<Comment>, commenters: List<Commenter>, rootHex: String, rootDepth: Int): List<CommentItem> {
        val items = LinkedHashMap<String, CommentItem>()
        // All items exist before any linking starts, so a reply can hang under a parent that
        // appears later in the list.
        for (comment in comments) {
            // A comment whose commenterHex matches no commenter gets a null commenter.
            items[comment.hex] = toItem(comment, commenters.find { it.hex == comment.commenterHex })
        }
        val roots = ArrayList<CommentItem>()
        for (comment in comments) {
            val item = items.getValue(comment.hex)
            // A comment whose parent is neither rootHex nor in the list is attached nowhere and
            // does not appear in the result.
            if (comment.parentHex == rootHex) roots.add(item) else items[comment.parentHex]?.addChild(item)
        }
        // addChild set depths while parents' own depths were still unset, so depths are recomputed
        // from the roots. For example, root A, its reply B and B's reply C get depths 0, 1 and 2.
        roots.forEach { setDepth(it, rootDepth) }
        return roots
    }

    private fun setDepth(item: CommentItem, depth: Int) {
        item.depth = depth
        item.children.forEach { setDepth(it, depth + 1) }
    }

    /**
     * depth and children are set later, by build or by addChild.
     */
    private fun toItem(comment: Comment, commenter: Commenter?) = CommentItem().apply {
        hex = comment.hex
        parentHex = comment.parentHex
        timestamp = comment.timestamp
        this.commenter = commenter
        state = comment.state
        message = comment.message
        canModerate = this@CommentItemConverter.commenter?.isModerator == true
    }
}
