/*
 * Maps locale tags to the program's text languages and gives each language's plural category for a
 * count.
 */
package galvinix.app.ui

import java.util.Locale

/** The languages the program has texts in, and their plural rules. */
object Languages {
    /** Codes of the languages that have text files, English first. */
    val ALL: List<String> = listOf("en")

    /** The language in [ALL] for a tag such as "de-AT" or "de_AT"; English when it has none. */
    fun of(tag: String?): String {
        // Only the primary subtag counts: "EN_us" becomes "en", while "de-AT" becomes "de" and,
        // not being in ALL, falls back to "en"; null becomes empty and falls back too.
        val code = tag.orEmpty().substringBefore('-').substringBefore('_').lowercase(Locale.ROOT)
        return if (code in ALL) code else "en"
    }

    /** The plural quantity ("one", "other") that [n] takes in [lang]. */
    fun quantity(lang: String, n: Int): String = when (lang) {
        "en" -> if (n == 1) "one" else "other"
        else -> "other"
    }
}
