package l4

object d_2 {
    /** The smaller of the two. */
    fun g(a: Int, b: Int): Int = minOf(a, b)
}
