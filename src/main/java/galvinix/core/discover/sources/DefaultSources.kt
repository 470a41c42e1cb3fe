/*
 * Defines the catalogue interface that the finders call, and the default list of catalogues. Every
 * Source method receives the Http and the SearchPolicy on each call instead of holding them.
 * address reads the system property on each call, trims it and drops trailing slashes; a blank
 * value counts as unset.
 */
package galvinix.core.discover.sources

import galvinix.core.discover.CoverHit
import galvinix.core.discover.DescriptionHit
import galvinix.core.discover.Http
import galvinix.core.discover.SearchPolicy
import galvinix.core.model.Candidate

/**
 * A catalogue that books are looked up in. Every call blocks; an answer that never came (599), a
 * refusal or a body that does not read gives nothing, never an exception.
 */
interface Source {
    /** The name shown with what the source found. */
    val name: String

    /** The books the source has under [title] by [authors]. */
    fun candidates(http: Http, title: String, authors: List<String>, policy: SearchPolicy): List<Candidate>

    /**
     * The cover images the source has for query; like the other calls, a failure gives an empty
     * list.
     */
    fun covers(http: Http, query: String, policy: SearchPolicy): List<CoverHit>

    /** Descriptions of the books found for [query]; [language] is the one wanted, if known. */
    fun descriptions(http: Http, query: String, policy: SearchPolicy, language: String?): List<DescriptionHit>

    /** The readers' rating of the book [title] by [authors]; null when it has none there. */
    fun rating(http: Http, title: String, authors: List<String>, policy: SearchPolicy): RatingHit?
}

/** A rating found: the [average] of [count] ratings, for the book called [title] at the source. */
data class RatingHit(val average: Double, val count: Int, val source: String, val pageUrl: String?, val title: String)

/** The sources searched, and where the online services are. */
object DefaultSources {
    /**
     * The system property that points every online service at one address, such as the stand-in
     * on this machine (`http://127.0.0.1:8765`); unset, each service is at its own.
     */
    const val ADDRESS = "galvinix.online.address"

    /** The address of the service that is at [real] unless [ADDRESS] says otherwise. */
    fun address(real: String): String = System.getProperty(ADDRESS)?.trim()?.trimEnd('/')?.takeIf(String::isNotEmpty) ?: real

    /** The sources for a search region; Open Library serves every region. */
    fun forPolicy(policy: SearchPolicy): List<Source> = listOf(OpenLibrary())
}
