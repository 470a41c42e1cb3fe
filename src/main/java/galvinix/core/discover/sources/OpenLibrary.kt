/*
 * Turns Open Library searches into book candidates, cover hits, description hits and ratings.
 * Every public method starts with one search.json call through search, which asks only for the
 * FIELDS that Doc decodes. descriptions and rating then fetch one more document per result. read
 * returns null for any failed or undecodable response, so a broken answer gives fewer hits or none
 * instead of an exception.
 */
package galvinix.core.discover.sources

import galvinix.core.discover.CoverHit
import galvinix.core.discover.DescriptionHit
import galvinix.core.discover.Http
import galvinix.core.discover.Match
import galvinix.core.discover.SearchPolicy
import galvinix.core.model.Candidate
import java.net.URLEncoder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Open Library's keyless JSON API: `search.json` finds works, `<work>.json` holds a work's
 * description, `<work>/ratings.json` its readers' ratings, and the covers host serves the images.
 */
class OpenLibrary : Source {
    private val base = DefaultSources.address("https://openlibrary.org")
    private val covers = DefaultSources.address("https://covers.openlibrary.org")
    override val name = "Open Library"

    /**
     * Searches by title and only the first author, up to 10 results. A language is kept only when
     * the work lists exactly one, so a work listed in two languages gets none.
     */
    override fun candidates(http: Http, title: String, authors: List<String>, policy: SearchPolicy): List<Candidate> =
        search(http, listOfNotNull("title" to title, authors.firstOrNull()?.let { "author" to it }), 10).map { d ->
            Candidate(
                d.title, d.subtitle, d.authors, year = d.year?.toString(), language = d.languages.singleOrNull(),
                url = base + d.key, source = name, sourceId = d.key, imageUrl = d.cover?.let(::image),
            )
        }

    override fun covers(http: Http, query: String, policy: SearchPolicy): List<CoverHit> =
        search(http, listOf("q" to query), 20).mapNotNull { d ->
            d.cover?.let { CoverHit(image(it), d.title, name, d.year?.toString(), d.languages.singleOrNull()) }
        }

    /**
     * Fetches each of up to 5 works' own JSON, one request per result, because the search fields
     * carry no description.
     */
    override fun descriptions(http: Http, query: String, policy: SearchPolicy, language: String?): List<DescriptionHit> =
        search(http, listOf("q" to query), 5).mapNotNull { d ->
            val work = read(http, base + d.key + ".json", Work.serializer()) ?: return@mapNotNull null
            // A description is either a plain string or an object whose value field holds the
            // text. Anything else, or text that is blank after trimming, skips the work.
            val text = when (val e = work.description) {
                is JsonPrimitive -> e.content
                is JsonObject -> (e["value"] as? JsonPrimitive)?.content
                else -> null
            }?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
            // When one of the work's languages matches the asked language under Match.language,
            // the asked language is reported. Otherwise only a sole listed language is.
            val lang = d.languages.firstOrNull { Match.language(it, language) }?.let { language } ?: d.languages.singleOrNull()
            DescriptionHit(text, name, lang, d.title, d.authors, d.year?.toString(), base + d.key)
        }

    override fun rating(http: Http, title: String, authors: List<String>, policy: SearchPolicy): RatingHit? {
        // Only a result whose title scores exactly 1.0 under Match.title is rated; a close title
        // is not enough.
        val work = search(http, listOfNotNull("title" to title, authors.firstOrNull()?.let { "author" to it }), 5)
            .firstOrNull { Match.title(it.title, title) == 1.0 } ?: return null
        val summary = read(http, base + work.key + "/ratings.json", Ratings.serializer())?.summary ?: return null
        return summary.average?.takeIf { summary.count > 0 }?.let { RatingHit(it, summary.count, name, base + work.key, work.title) }
    }

    private fun search(http: Http, params: List<Pair<String, String>>, limit: Int): List<Doc> {
        // Each value is form-encoded as UTF-8, so the title War & Peace is sent as
        // title=War+%26+Peace.
        val query = (params + listOf("fields" to FIELDS, "limit" to limit.toString()))
            .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, Charsets.UTF_8) }
        return read(http, "$base/search.json?$query", Search.serializer())?.docs.orEmpty().filter { it.key.isNotEmpty() && it.title.isNotBlank() }
    }

    private fun <T> read(http: Http, url: String, serializer: kotlinx.serialization.KSerializer<T>): T? {
        val answer = http.get(url)
        return if (answer.status != 200) null else runCatching { JSON.decodeFromString(serializer, answer.body) }.getOrNull()
    }

    /**
     * Cover id 12345 gives /b/id/12345-L.jpg on the covers host, the large size.
     */
    private fun image(id: Long) = "$covers/b/id/$id-L.jpg"

    @Serializable
    private data class Search(val docs: List<Doc> = emptyList())

    @Serializable
    private data class Doc(
        val key: String = "",
        val title: String = "",
        val subtitle: String? = null,
        @SerialName("author_name") val authors: List<String> = emptyList(),
        @SerialName("first_publish_year") val year: Int? = null,
        @SerialName("cover_i") val cover: Long? = null,
        @SerialName("language") val languages: List<String> = emptyList(),
    )

    @Serializable
    private data class Work(val description: JsonElement? = null)

    @Serializable
    private data class Ratings(val summary: Summary? = null) {
        @Serializable
        data class Summary(val average: Double? = null, val count: Int = 0)
    }

    private companion object {
        /**
         * Names the SerialName of each Doc field; a field left out here is not returned and
         * decodes as its default.
         */
        const val FIELDS = "key,title,subtitle,author_name,first_publish_year,cover_i,language"
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
