/*
 * Tests CommentsRepository under Robolectric against a local CommentsServer. Each test starts the
 * model and the server and points the comments URL at it. CommentsApi is used directly to make
 * other commenters and their comments. Blocking repository calls run through bg, and deleteComment
 * runs through runBlocking.
 */
package db

import ab.CommentsApi
import comments.CommentsServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

@RunWith(RobolectricTestRunner::class)
class CommentsRepositoryTest {
    /**
     * Signing in as "mod" gives moderator rights in the tests below.
     */
    private val server = CommentsServer(moderators = setOf("mod"))
    private val api = CommentsApi()
    private val repo = CommentsRepository()
    /**
     * A getter, so the settings are looked up at each use, after setUp has run init.
     */
    private val settings get() = YoModel.getSettings()

    @Before
    fun setUp() {
        // Must run first, because setting commentsServerUrl writes to the model's settings.
        YoModel.init(RuntimeEnvironment.getApplication())
        server.start()
        YoServer.commentsServerUrl = server.url
    }

    @After
    fun tearDown() = server.stop()

    /** Runs the block off the main thread (the test thread is the main thread) and waits for it. */
    private fun <T> bg(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching carries exceptions and failed assertions from the thread back to the caller
        // after join, where getOrThrow rethrows them.
        val thread = Thread { result = runCatching(block) }
        thread.start()
        thread.join()
        return result!!.getOrThrow()
    }

    /** A commenter token signed in with Google as [name], made through the server's API. */
    private fun session(name: String): String = bg {
        val token = api.createSession()!!.commenterToken!!
        // check fails the test if the server refuses the sign-in.
        check(api.signInWithGoogle(token, name))
        token
    }

    /**
     * A parent of "root" posts a top-level comment on "/l/land1"; the result is the new comment's
     * hex.
     */
    private fun post(token: String, text: String, parent: String = "root") =
        bg { api.postComment(token, "/l/$L", text, parent)!!.commentHex!! }

    @Test
    fun googleSignInStoresSessionKeptOnRefusalAndClearedBySignOut() {
        val alice = bg { repo.signInWithGoogleToken("alice") }!!
        assertEquals("alice", alice.name)
        assertTrue(repo.isSignedIn())
        // Signing in again with the same name, even from a new repository, gives the same
        // commenter hex.
        assertEquals(alice.hex, bg { CommentsRepository().signInWithGoogleToken("alice") }!!.hex)
        val token = CommentsRepository.commenterToken
        val commenterJson = settings.getString("commenter")

        // A refused sign-in returns null and leaves the token, the stored commenter JSON and the
        // in-memory commenter as they were.
        assertNull(bg { repo.signInWithGoogleToken("") })
        assertEquals(token, CommentsRepository.commenterToken)
        assertEquals(commenterJson, settings.getString("commenter"))
        assertEquals("alice", repo.commenter!!.name)

        repo.signOut()
        assertFalse(repo.isSignedIn())
        assertFalse(settings.has("commenterTokenGmt"))
        assertNull(settings.getString("commenter"))
    }

    @Test
    fun huaweiSignInStoresOnlyOnSuccess() {
        // A failed Huawei sign-in stores nothing; only a successful one writes the commenter.
        assertNull(bg { repo.signInWithHuaweiTokenAndName("") })
        assertFalse(repo.isSignedIn())
        assertNull(settings.getString("commenter"))

        assertEquals("carol", bg { repo.signInWithHuaweiTokenAndName("carol") }!!.name)
        assertTrue(repo.isSignedIn())
        assertNotNull(settings.getString("commenter"))
    }

    @Test
    fun restoreCommenterFromCacheOrFetchedWithToken() {
        bg { repo.signInWithGoogleToken("alice") }
        // The name changes on the server only, so the cached copy is now stale.
        bg { api.updateName(CommentsRepository.commenterToken!!, "Alice B") }
        // While "commenter" is in the settings, restore returns the cached name without asking the
        // server.
        assertEquals("alice", bg { CommentsRepository().restoreCommenter() }!!.name)

        settings.remove("commenter")
        // With the cache removed, restore fetches the commenter by token, gets the new name and
        // caches it again.
        assertEquals("Alice B", bg { CommentsRepository().restoreCommenter() }!!.name)
        assertNotNull(settings.getString("commenter"))
    }

    @Test
    fun requestCommentsBuildsTreeWithCountAndModeratorFlag() {
        val bob = session("bob")
        // The posts are r1, carol's a1 under r1, a11 under a1, and then the roots "two" and r3:
        // three roots and two replies.
        val r1 = post(bob, "one")
        val a1 = post(session("carol"), "reply", r1)
        val a11 = post(bob, "reply to reply", a1)
        post(bob, "two")
        val r3 = post(bob, "three")
        // Signed in as mod before the request, so the counter and each comment carry moderator
        // rights.
        bg { repo.signInWithGoogleToken("mod") }

        val list = bg { repo.requestComments(L) }!!
        assertEquals(3, list.size)
        assertEquals(3, repo.counter.count)
        assertTrue(repo.counter.isModerator)
        // Roots come newest first: r3 is at index 0 and r1 is last, at index 2.
        assertEquals(r3, list[0].hex)
        val root = list[2]
        assertEquals("bob", root.commenter!!.name)
        assertTrue(root.canModerate)
        assertEquals(a1, root.children.single().hex)
        assertEquals("carol", root.children[0].commenter!!.name)
        assertEquals(a11, root.children[0].children.single().hex)
        assertEquals(2, root.children[0].children[0].depth)
    }

    @Test
    fun requestCommentsWithPagingAppendsNextPage() {
        val bob = session("bob")
        val first = post(bob, "root 0")
        repeat(51) { post(bob, "root ${it + 1}") }

        // The first request gets one page of 50 of the 52 roots; paging fetches the other 2 and
        // appends them, with the oldest last.
        assertEquals(50, bg { repo.requestComments(L) }!!.size)
        val page = bg { repo.requestCommentsWithPaging(L) }!!
        assertEquals(2, page.size)
        assertEquals(52, repo.comments.size)
        assertEquals(52, repo.counter.count)
        assertEquals(first, repo.comments.last().hex)
    }

    @Test
    fun commentTreeForRootOrReplyAndSubTree() {
        val bob = session("bob")
        val r1 = post(bob, "one")
        post(bob, "reply 1", r1)
        val a2 = post(bob, "reply 2", r1)
        post(bob, "two")

        // A root's hex gives only its own tree: r1 with both replies, without the root "two".
        val tree = bg { repo.requestCommentTreeForHex(L, r1) }!!
        assertEquals(r1, tree.single().hex)
        assertEquals(2, tree[0].children.size)
        assertEquals(2, repo.counter.count)
        val fromReply = bg { repo.requestCommentTreeForHex(L, a2) }!!
        assertEquals(r1, fromReply.single().hex)
        assertEquals(2, fromReply[0].children.size)

        val a3 = post(bob, "reply 3", r1)
        val parent = fromReply[0]
        // requestSubTree adds the new reply to the parent object passed in, which now holds 3
        // children with a3 last.
        bg { repo.requestSubTree(L, parent) }
        assertEquals(3, parent.children.size)
        assertEquals(a3, parent.children.last().hex)
    }

    @Test
    fun postCommentAsRootOrReplyAndRejectedPostRemovesToken() {
        val r1 = post(session("bob"), "one")
        bg { repo.signInWithGoogleToken("alice") }
        bg { repo.requestComments(L) }

        // The new root goes to index 0 and raises the count from 1 to 2.
        val root = bg { repo.postComment(L, "mine") }!!
        assertEquals(2, repo.counter.count)
        assertEquals(root, repo.comments[0])
        assertEquals("alice", root.commenter!!.name)
        // The reply lands in r1's children, with r1 now at index 1, and the count stays at 2.
        val reply = bg { repo.postComment(L, "re", r1) }!!
        assertEquals(2, repo.counter.count)
        assertEquals(listOf(reply), repo.comments[1].children)

        // Posting under an unknown parent fails; the repository is then signed out but keeps the
        // commenter.
        assertNull(bg { repo.postComment(L, "lost", "missing") })
        assertFalse(repo.isSignedIn())
        assertEquals("alice", repo.commenter!!.name)
    }

    @Test
    fun deleteCommentRemovesItemAndLowersCountOnlyOnSuccess() {
        val others = post(session("bob"), "bob's")
        bg { repo.signInWithGoogleToken("alice") }
        val mine = post(CommentsRepository.commenterToken!!, "alice's")
        bg { repo.requestComments(L) }

        // Deleting one's own comment succeeds, removes it from the list and lowers the count to 1.
        assertTrue(runBlocking { repo.deleteComment(mine) })
        assertEquals(listOf(others), repo.comments.map { it.hex })
        assertEquals(1, repo.counter.count)

        // Deleting bob's comment is refused: the count stays at 1, and the server still returns
        // one comment.
        assertFalse(runBlocking { repo.deleteComment(others) })
        assertTrue(repo.comments.isEmpty())
        assertEquals(1, repo.counter.count)
        assertEquals(1, bg { repo.requestComments(L) }!!.size)
    }

    @Test
    fun profileNameBlockingAndModeratorStatus() {
        val bob = session("bob")
        val bobComment = post(bob, "spam")
        bg { repo.signInWithGoogleToken("alice") }
        // An empty name is refused and customName stays null; "Alice" is then stored both locally
        // and on the server.
        assertFalse(bg { repo.updateProfileName("") })
        assertNull(repo.customName)
        assertTrue(bg { repo.updateProfileName("Alice") })
        assertEquals("Alice", repo.customName)
        assertEquals("Alice", bg { api.getCommenter(CommentsRepository.commenterToken!!) }!!.commenter!!.name)

        val bobHex = bg { api.getCommenter(bob) }!!.commenter!!.hex
        // Without moderator rights, blocking fails and the status check leaves isModerator false.
        assertFalse(bg { repo.blockCommenter(bobHex, bobComment) })
        bg { repo.updateModeratorStatus(L) }
        assertFalse(repo.counter.isModerator)

        bg { repo.signInWithGoogleToken("mod") }
        bg { repo.updateModeratorStatus(L) }
        assertTrue(repo.counter.isModerator)
        assertTrue(bg { repo.blockCommenter(bobHex, bobComment) })
        assertFalse(bg { api.postComment(bob, "/l/$L", "more", "root") }!!.success)
    }

    @Test
    fun demoCommentHasPageSizeMinusTwoReplies() {
        val parent = repo.createDemoComment()
        // The demo parent gets 48 replies, two fewer than a page of 50, each at depth 1 under it;
        // the returned list holds only the parent.
        val list = repo.createDemoReplies(parent)
        assertEquals(listOf(parent), list)
        assertEquals(48, parent.children.size)
        assertTrue(parent.children.all { it.parentHex == parent.hex && it.depth == 1 })
    }

    private companion object {
        const val L = "land1"
    }
}
