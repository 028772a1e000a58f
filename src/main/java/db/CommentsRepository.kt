/*
 * Keeps a local cache of comments for a landscape and the signed-in commenter, backed by a remote
 * comments API and by persisted settings. The sign-in methods create a session, exchange a
 * provider token, fetch the commenter and store the session token, its time and the commenter
 * JSON; most other calls then read that token through the companion property. The request methods
 * replace or extend `commentList` and update the shared `counter`, whose count in turn drives
 * `pageSize` and so later page requests. Posting and deleting edit the cached tree in place. Most
 * calls assert they run off the main thread; `deleteComment` instead runs on the main thread and
 * moves its network call to the IO dispatcher.
 */
package db

import bb.CommentListResponse
import bb.Commenter

import ab.CommentsApi

import cb.CommentsLogger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import rs.lib.mp.json.JsonUtils

import u6.Clock
import u6.DebugFlags
import u6.ErrorReporting
import u6.Logger

import v7.Trace

import yo.lib.mp.model.YoModel

class CommentsRepository {
    /**
     * Set by sign-in or restore and read when converting items, so comments can be related to the
     * current user; `signOut` clears the stored copy but not this field.
     */
    var commenter: Commenter? = null

    /**
     * Exposes the cached list itself, so later pages, posts and deletions show up through this
     * reference.
     */
    val comments: List<CommentItem>
        get() = commentList

    /**
     * Holds the total comment count from the server and the moderator flag, both shared by every
     * request method.
     */
    val counter = Counter()
    private val apiService by lazy { CommentsApi() }
    private var commentList = ArrayList<CommentItem>()

    // When set, generated demo comments are served instead of querying the server
    private var offlineMode = false
    /**
     * Becomes true after the first full load and stays true; until then `pageSize` ignores the
     * counter.
     */
    private var commentsLoaded = false

    /**
     * Removes the token, its timestamp and the cached commenter JSON, so `isSignedIn` returns
     * false afterwards.
     */
    fun signOut() {
        CommentsLogger.log("CommentsRepository", "signOut")
        YoModel.getSettings().remove("commenterToken")
        YoModel.getSettings().remove("commenterTokenGmt")
        YoModel.getSettings().remove("commenter")
        counter.isModerator = false
    }

    /**
     * Each step must succeed in order: create a session, bind the Google token to its commenter
     * token, then fetch the commenter. Any null or failed step returns null and persists nothing.
     */
    fun signInWithGoogleToken(accessToken: String): Commenter? {
        CommentsLogger.log("CommentsRepository", "signInWithGoogleToken")
        Trace.assertNotMainThread()
        // Uses a fresh API instance rather than the lazy shared one.
        val apiService = CommentsApi()
        val sessionInfo = apiService.createSession() ?: return null
        if (!sessionInfo.success) return null
        val token = sessionInfo.commenterToken ?: return null
        if (!apiService.signInWithGoogle(token, accessToken)) return null
        val commenterResponse = apiService.getCommenter(token) ?: return null
        val commenter = commenterResponse.commenter ?: return null
        this.commenter = commenter
        val commenterJson = commenter.toJson()
        // The token saved here is what `commenterToken` returns to every later authenticated call.
        YoModel.getSettings().setString("commenterToken", token)
        YoModel.getSettings().setLong("commenterTokenGmt", Clock.now())
        YoModel.getSettings().setString("commenter", commenterJson)
        return commenterResponse.commenter
    }

    /**
     * Same session-then-profile sequence as the Google flow; a failed Huawei response is logged
     * with its error and yields null.
     */
    fun signInWithHuaweiTokenAndName(token: String): Commenter? {
        CommentsLogger.log("CommentsRepository", "signInWithHuaweiTokenAndName")
        val apiService = CommentsApi()
        val sessionInfo = apiService.createSession() ?: return null
        if (!sessionInfo.success) return null
        val sessionToken = sessionInfo.commenterToken ?: return null
        val profileData = apiService.signInWithHuawei(sessionToken, token) ?: return null
        if (profileData.success) {
            val commenterResponse = apiService.getCommenter(sessionToken) ?: return null
            val commenter = commenterResponse.commenter ?: return null
            this.commenter = commenter
            val commenterJson = commenter.toJson()
            YoModel.getSettings().setString("commenterToken", sessionToken)
            YoModel.getSettings().setLong("commenterTokenGmt", Clock.now())
            YoModel.getSettings().setString("commenter", commenterJson)
            return commenterResponse.commenter
        } else {
            val error = profileData.error
            CommentsLogger.log("CommentsRepository", "signInWithHuaweiTokenAndName: error=$error")
            return null
        }
    }

    /**
     * A stored commenter JSON is preferred and parsed without any network call; only when it is
     * missing is the commenter fetched with the saved token and then cached.
     */
    fun restoreCommenter(): Commenter? {
        Trace.assertNotMainThread()
        val token = commenterToken ?: return null
        val commenterJson = YoModel.getSettings().getString("commenter")
        if (commenterJson == null) {
            val commenterResponse = apiService.getCommenter(token)
            if (commenterResponse != null) {
                val commenter = commenterResponse.commenter
                if (commenter != null) {
                    this.commenter = commenter
                    YoModel.getSettings().setString("commenter", commenter.toJson())
                }
            }
            // If the fetch fails, this returns whatever commenter was already held, possibly null.
            return this.commenter
        } else {
            val element = JsonUtils.parse(commenterJson)
            val commenter = Commenter.fromJson(element)
            this.commenter = commenter
            return commenter
        }
    }

    /**
     * Loads page 1 and replaces the whole cache. Offline mode builds a demo thread instead.
     * Returns null only when the server call fails, leaving the cache untouched.
     */
    fun requestComments(landscapeId: String): List<CommentItem>? {
        CommentsLogger.log("CommentsRepository", "requestComments: landscape=$landscapeId, pageSize=$pageSize")
        Trace.assertNotMainThread()

        val commentList = if (offlineMode) {
            val parent = createDemoComment()
            // Set before the replies are built so `pageSize` stays the same value in both places
            // after the first load.
            counter.count = pageSize
            createDemoReplies(parent)
        } else {
            // Without a saved token the request is made as "anonymous".
            val token = commenterToken ?: "anonymous"
            val response = apiService.getComments(token, "/l/$landscapeId", 1, pageSize) ?: return null
            // The moderator flag is only trusted when a commenter is signed in, so an anonymous
            // response never changes it.
            if (this.commenter != null) {
                counter.isModerator = response.isModerator
            }
            counter.count = response.count
            convertCommentListResponse(response)
        }
        this.commentList = ArrayList(commentList)
        commentsLoaded = true

        return this.commentList
    }

    /**
     * Fetches the page that follows the cached root items and appends it. Example: 50 cached items
     * with `pageSize` 50 gives page 50/50+1 = 2. Expects a non-empty cache and a non-empty page;
     * otherwise the last-item indexing throws.
     */
    fun requestCommentsWithPaging(landscapeId: String): List<CommentItem>? {
        Trace.assertNotMainThread()
        val page = (commentList.size / pageSize) + 1
        CommentsLogger.log("CommentsRepository", "requestCommentsWithPaging: landscape=$landscapeId, page=$page, size=$pageSize")
        // Always queried anonymously, so the moderator flag is not updated here.
        val commentListResponse = this.apiService.getComments("anonymous", "/l/$landscapeId", page, this.pageSize) ?: return null
        this.counter.count = commentListResponse.count
        val commentList = convertCommentListResponse(commentListResponse)
        val lastCommentItem = this.commentList[this.commentList.size - 1]
        val firstCommentItem = commentList[commentList.size - 1]

        // Fails with IllegalStateException if the last cached item equals the last item of the new
        // page.
        check(lastCommentItem != firstCommentItem)

        this.commentList.addAll(commentList)
        CommentsLogger.log("CommentsRepository", "requestCommentsWithPaging: total cached items count=${this.commentList.size} of ${this.counter.count}")

        // Returns only the newly fetched items, not the whole cache.
        return commentList

    }

    /**
     * Loads the thread that contains a given comment: if the comment is a root ("root" parent),
     * its own tree is requested; otherwise the tree of its parent. The result replaces the cache
     * like `requestComments`.
     */
    fun requestCommentTreeForHex(landscapeId: String, commentHex: String): List<CommentItem>? {
        CommentsLogger.log("CommentsRepository", "requestCommentTreeForHex: landscape=$landscapeId, hex=$commentHex")
        Trace.assertNotMainThread()
        val commentList = if (offlineMode) {
            val parent = createDemoComment()
            counter.count = pageSize
            createDemoReplies(parent)
        } else {
            val commentInfo = apiService.getCommentInfo(commentHex) ?: return null
            val parent = if ("root" == commentInfo.parentHex) commentHex else commentInfo.parentHex
            val effectiveToken = commenterToken ?: "anonymous"
            val response = apiService.getCommentTree(effectiveToken, "/l/$landscapeId", parent) ?: return null
            if (this.commenter != null) {
                counter.isModerator = response.isModerator
            }
            counter.count = response.count
            convertCommentListResponse(response)
        }
        this.commentList = ArrayList(commentList)
        this.commentsLoaded = true

        return this.commentList
    }

    /**
     * Converts the flat server list into items using the current commenter; per the logging, the
     * result holds root items.
     */
    private fun convertCommentListResponse(response: CommentListResponse): List<CommentItem> {
        val converter = CommentItemConverter()
        converter.commenter = commenter
        val items = response.comments
        Logger.info("CommentsRepository", "convertCommentListResponse: ${items.size} comments")
        val startTimeStamp = Clock.now()
        val list = converter.convert(items, response.commenters)
        Logger.info("CommentsRepository", "convertCommentListResponse: ${list.size} root items")
        val elapsedMs = (Clock.now() - startTimeStamp).toFloat() / 1000f
        Logger.info("CommentsRepository", "convertCommentListResponse: finished after $elapsedMs ms")
        return list
    }

    /**
     * Only checks for a saved token; it does not verify the token or that a commenter is loaded.
     */
    fun isSignedIn(): Boolean {
        return YoModel.getSettings().has("commenterToken")
    }

    /**
     * Requests a single comment just to read the moderator flag for this landscape; returns
     * quietly if not signed in or on failure.
     */
    fun updateModeratorStatus(landscapeId: String) {
        CommentsLogger.log("CommentsRepository", "updateModeratorStatus: $landscapeId")
        Trace.assertNotMainThread()
        val token = commenterToken ?: return
        val path = "/l/$landscapeId"
        val commentListResponse = apiService.getComments(token, path, 1, 1) ?: return
        val isModerator = commentListResponse.isModerator
        CommentsLogger.log("CommentsRepository", "updateModeratorStatus: isModerator=$isModerator")
        this.counter.isModerator = isModerator
    }

    /**
     * On a successful server update the name is also stored locally through `customName`.
     */
    fun updateProfileName(name: String): Boolean {
        Logger.info("CommentsRepository", "updateProfileName: $name")
        Trace.assertNotMainThread()
        val token = commenterToken ?: return false
        val result = apiService.updateName(token, name) ?: return false
        CommentsLogger.log("CommentsRepository", "updateProfileName: success=${result.success}")
        if (!result.success) {
            return false
        }
        customName = name
        return true
    }

    /**
     * Returns false when there is no token, the call returns null, or the server reports failure.
     */
    fun blockCommenter(commenterHex: String, commentHex: String): Boolean {
        CommentsLogger.log("CommentsRepository", "blockCommenter: comment=$commentHex")
        Trace.assertNotMainThread()
        val token = commenterToken ?: return false
        val result = apiService.blockCommenter(token, commenterHex, commentHex)
        return result?.success ?: false
    }

    /**
     * Needs a saved token and a loaded commenter; either being null throws. A root post is
     * inserted at the front and increases the count; a reply is attached under its parent, which
     * must already be in the cache.
     */
    fun postComment(landscapeId: String, text: String, parentCommentHash: String? = null): CommentItem? {
        CommentsLogger.log("CommentsRepository", "postComment: $landscapeId")
        Trace.assertNotMainThread()
        val token = checkNotNull(commenterToken)
        val path = "/l/$landscapeId"

        val commentPostResponse = apiService.postComment(token, path, text, parentCommentHash ?: "root",) ?: return null
        // An unsuccessful post drops the saved token, so `isSignedIn` turns false while the
        // commenter JSON stays.
        if (!commentPostResponse.success) {
            CommentsLogger.log("CommentsRepository", "postComment: removing saved token")
            YoModel.getSettings().remove("commenterToken")
            return null
        }

        val commenter = checkNotNull(this.commenter)
        val converter = CommentItemConverter()
        converter.commenter = commenter
        val commentItem = converter.createItem(commenter, commentPostResponse)
        commentItem.canModerate = counter.isModerator
        CommentsLogger.log("CommentsRepository", "postComment: added comment ${commentPostResponse.commentHex}")
        val comment = if (parentCommentHash == null) {
            counter.count = counter.count + 1
            commentList.add(0, commentItem)
            commentItem
        } else {
            val parent = checkNotNull(findItem(parentCommentHash))
            parent.addChild(commentItem)
            commentItem
        }
        return comment
    }

    /**
     * The cached item is removed before the server result is checked, so it leaves the local tree
     * whether or not deletion succeeded; the count drops only on success.
     */
    suspend fun deleteComment(hex: String): Boolean {
        CommentsLogger.log("CommentsRepository", "deleteComment: $hex")
        Trace.assertMainThread()
        val deleteResult = withContext(Dispatchers.IO) {
            val token = commenterToken ?: return@withContext null
            apiService.deleteComment(token, hex)
        }
        // Checks each root, then searches its subtree, stopping at the first match.
        for (item in commentList) {
            if (item.hex == hex) {
                commentList.remove(item)
                break
            }
            if (removeFromTree(item, hex)) break
        }
        val result = if (deleteResult == null) {
            false
        } else {
            // Failures are reported only when crash reporting is on and this is not a debug build.
            if (!deleteResult.success && DebugFlags.isCrashReportingEnabled && !DebugFlags.isDebug) {
                ErrorReporting.setExtra("message", deleteResult.message)
                ErrorReporting.setExtra("hex", hex)
                ErrorReporting.report(RuntimeException("Error deleting comment"))
            }
            deleteResult.success
        }
        if (result) {
            counter.count = counter.count - 1
        }
        return result
    }

    /**
     * Fetches the full tree under one item anonymously and replaces that item's children with the
     * converted ones; the converter must return exactly one item or this throws.
     */
    fun requestSubTree(landscapeId: String, parentItem: CommentItem): List<CommentItem>? {
        CommentsLogger.log("CommentsRepository", "requestSubTree: landscape=$landscapeId, parent=${parentItem.hex}")
        Trace.assertNotMainThread()
        val response = apiService.getCommentTree("anonymous", "/l/$landscapeId", parentItem.hex) ?: return null
        val converter = CommentItemConverter()
        converter.commenter = this.commenter
        val conversion = converter.convertSubTree(parentItem, response.comments, response.commenters)
        check(conversion.size == 1)
        val conversionItem = conversion.single()
        parentItem.children = conversionItem.children
        return conversion
    }

    /**
     * Builds a local placeholder root used in offline mode.
     */
    fun createDemoComment(): CommentItem {
        val commentItem = CommentItem()
        commentItem.timestamp = System.currentTimeMillis()
        commentItem.hex = "parent 1"
        commentItem.commenter = Commenter("Author ${commentItem.hex}")
        commentItem.state = 1
        commentItem.message = "Message from ${commentItem.commenter}"
        return commentItem
    }

    /**
     * Returns a list with only the parent; replies are attached as its children. With `pageSize`
     * 50 the loop runs i = 1..48, giving 48 replies.
     */
    fun createDemoReplies(parentItem: CommentItem): List<CommentItem> {
        val items: MutableList<CommentItem> = ArrayList()
        items.add(parentItem)
        val count = pageSize - 1
        for (i in 1..<count) {
            val commentItem = CommentItem()
            commentItem.timestamp = System.currentTimeMillis()
            commentItem.hex = "child $i"
            commentItem.depth = parentItem.depth + 1
            commentItem.parentHex = parentItem.hex
            commentItem.commenter = Commenter("Author " + commentItem.hex)
            commentItem.state = 1
            commentItem.message = "Reply message $i"
            parentItem.addChild(commentItem)
        }
        return items
    }

    /**
     * Stored only in settings; the setter throws on null.
     */
    var customName: String?
        get() = YoModel.getSettings().getString("customName")
        set(value) {
            checkNotNull(value)
            CommentsLogger.log("CommentsRepository", "setting customName $value")
            YoModel.getSettings().setString("customName", value)
        }

    /**
     * Before any load this is 50; after a load it is the server count capped at 50, e.g. a count
     * of 12 gives 12 and a count of 0 gives 0.
     */
    val pageSize: Int
        get() {
            if (counter.count == 0 && commentsLoaded) return 0
            return if (commentsLoaded) minOf(50, counter.count) else 50
        }

    /**
     * Replaces the parent's children with a copy minus the match instead of mutating the existing
     * list; returns true once something is removed.
     */
    private fun removeFromTree(item: CommentItem, hex: String): Boolean {
        val list = item.children
        for (child in list) {
            if (child.hex == hex) {
                item.children = list.toMutableList().apply { remove(child) }
                return true
            }
            if (child.children.isNotEmpty()) {
                if (removeFromTree(child, hex)) return true
            }
        }
        return false
    }

    /**
     * Depth-first search over roots and their descendants; returns the first item whose hex
     * matches, or null.
     */
    private fun findItem(targetHex: String): CommentItem? {
        for (item in commentList) {
            if (targetHex == item.hex) {
                return item
            }
            val result = findInSubtree(item, targetHex)
            if (result != null) return result
        }
        return null
    }

    private fun findInSubtree(item: CommentItem, hex: String): CommentItem? {
        for (child in item.children) {
            if (child.hex == hex) return child
            if (child.children.isNotEmpty()) {
                val result = findInSubtree(child, hex)
                if (result != null) return result
            }
        }
        return null
    }

    companion object {
        /**
         * Read from settings on every access, so sign-in, sign-out and a failed post take effect
         * immediately.
         */
        val commenterToken: String?
            get() = YoModel.getSettings().getString("commenterToken")
    }
}
