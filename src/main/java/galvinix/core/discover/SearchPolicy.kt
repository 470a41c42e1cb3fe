/*
 * Chooses which regional catalogues a search asks. Regions lists the supported countries with
 * their main language, and forLocale turns a locale tag into a SearchPolicy.
 */
package galvinix.core.discover

/** Where online searching may look: the [region] (ISO 3166 country code) whose catalogues it asks. */
data class SearchPolicy(val region: String)

/** The regions that searching knows, and the one that fits a locale. */
object Regions {
    /** A region with the language most of its books are in. */
    private val HOME = linkedMapOf(
        "US" to "en", "GB" to "en", "CA" to "en", "AU" to "en", "IN" to "en",
        "DE" to "de", "FR" to "fr", "IT" to "it", "ES" to "es", "JP" to "ja",
    )

    val all: List<SearchPolicy> = HOME.keys.map(::SearchPolicy)

    /** A supported region by its code, in any case; null for another. */
    fun byRegion(code: String): SearchPolicy? = code.trim().uppercase().takeIf { it in HOME }?.let(::SearchPolicy)

    /**
     * The policy for a BCP 47 locale [tag]: its country when supported, else the home region of
     * its language, else the United States.
     */
    fun forLocale(tag: String): SearchPolicy {
        val locale = java.util.Locale.forLanguageTag(tag)
        // For example, fr-CA gives CA and de-AT gives DE through its language. en-NZ gives US, the
        // first English region in HOME's insertion order, and pt-BR falls back to US.
        return byRegion(locale.country)
            ?: HOME.entries.firstOrNull { it.value == locale.language }?.let { SearchPolicy(it.key) }
            ?: SearchPolicy("US")
    }
}
