package galvinix.core.discover

import galvinix.core.discover.sources.Source

/** Searches the cover images of [sources] through [http]. Blocking. */
class CoverFinder(private val http: Http, private val sources: List<Source>) {
    /** Every source's covers for [query], each address once. */
    fun find(query: String, policy: SearchPolicy): List<CoverHit> =
        sources.flatMap { it.covers(http, query, policy) }.distinctBy { it.imageUrl }
}

/** Searches the description texts of [sources] through [http]. Blocking. */
class DescriptionFinder(private val http: Http, private val sources: List<Source>) {
    /** Every source's descriptions for [query], those in [language] first; blank and repeated texts are dropped. */
    fun find(query: String, policy: SearchPolicy, language: String? = null): List<DescriptionHit> =
        sources.flatMap { it.descriptions(http, query, policy, language) }
            .filter { it.text.isNotBlank() }
            .distinctBy { Match.loose(it.text) }
            .sortedBy { !Match.language(it.language, language) }
}
