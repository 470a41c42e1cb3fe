/*
 * Holds the hits that look-ups return and the Match rules that compare texts from different
 * catalogues. The finders use loose to drop repeated descriptions and language to put descriptions
 * in the wanted language first.
 */
package galvinix.core.discover

import java.text.Normalizer
import java.util.Locale

/** A cover image a source offers for a search: its address and the book it belongs to. */
data class CoverHit(
    val imageUrl: String,
    val title: String,
    val source: String? = null,
    val year: String? = null,
    val language: String? = null,
)

/** A description text a source offers for a search, with the book and page it comes from. */
data class DescriptionHit(
    val text: String,
    val source: String? = null,
    val language: String? = null,
    val title: String? = null,
    val authors: List<String> = emptyList(),
    val year: String? = null,
    val pageUrl: String? = null,
)

/** How texts from different catalogues are told alike. */
object Match {
    /** Lower case, accents and punctuation dropped, spaces single. */
    fun loose(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    /** How alike two titles are, 0 to 1: 1 when equal told loosely, else the share of words they have in common. */
    fun title(a: String, b: String): Double {
        val x = loose(a).split(' ').filter(String::isNotEmpty).toSet()
        val y = loose(b).split(' ').filter(String::isNotEmpty).toSet()
        if (x.isEmpty() || y.isEmpty()) return 0.0
        // Word-set overlap: The Hobbit against Hobbit shares one word of two distinct words, which
        // gives 0.5. A title with no letters or digits gives 0.
        return if (x == y) 1.0 else (x intersect y).size.toDouble() / (x union y).size
    }

    /** Whether some author of [a] is one of [b], told loosely. */
    fun author(a: List<String>, b: List<String>): Boolean = a.map(::loose).any { it.isNotEmpty() && it in b.map(::loose) }

    /** Whether two language codes ("en", "eng", "EN") name the same language; false when one is unknown. */
    fun language(a: String?, b: String?): Boolean {
        // Each code maps to its three-letter ISO form, so en, EN and eng all become eng; where the
        // locale has no such form, the lowercased text is used.
        fun code(l: String?) = l?.trim()?.takeIf(String::isNotEmpty)?.let { runCatching { Locale.forLanguageTag(it).isO3Language }.getOrNull() ?: it.lowercase() }
        // Two unknown languages never match, because a null code returns false.
        return code(a) != null && code(a) == code(b)
    }
}
