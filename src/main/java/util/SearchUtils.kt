package util

object SearchUtils {
    /** True when every letter of the text is a Latin one. */
    fun isLatinQuery(text: String): Boolean =
        text.filter { it.isLetter() }.all { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.LATIN }
}
