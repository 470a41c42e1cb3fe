package galvinix.app.ratings

import galvinix.app.covers.CoverDownload
import galvinix.app.covers.backfill
import galvinix.app.data.BookEntity
import galvinix.app.data.LibraryRepository
import galvinix.app.data.RatingEntity
import galvinix.core.discover.Http
import galvinix.core.discover.HttpResponse
import galvinix.core.discover.Regions
import galvinix.core.discover.SearchPolicy
import galvinix.core.discover.sources.DefaultSources
import galvinix.core.discover.sources.OpenRouter
import java.util.Locale
import kotlinx.coroutines.flow.first

/** Ratings looked up online, under a book's title or under its original title that a language model tells. */
object RatingSearch {
    /** How a look-up ended. */
    enum class Outcome {
        /** A rating was found and stored. */
        FOUND,

        /** The sources answered and have none; that is stored too. */
        NONE,

        /** No source answered. */
        NO_ANSWER,

        /** A source refused (no access, too many calls, out of order). */
        UNAVAILABLE,

        /** The language model did not give a title. */
        MODEL_FAILED,
    }

    /** How a look-up under the translated [title] ended. */
    data class Translated(val outcome: Outcome, val title: String?)

    /** Tells a book's original title from its title and authors; null when it cannot. */
    fun interface Translator {
        fun original(title: String, authors: List<String>): String?
    }

    /** Looks the rating up in the background; true when one was found. */
    suspend fun fetch(repo: LibraryRepository, http: Http, policy: SearchPolicy, bookKey: String): Boolean =
        rate(repo, http, policy, bookKey) == Outcome.FOUND

    /** Looks the rating of [bookKey] up now, storing what the sources say; a book that is gone has [Outcome.NONE]. */
    suspend fun rate(repo: LibraryRepository, http: Http, policy: SearchPolicy, bookKey: String): Outcome {
        val book = repo.bookOnce(bookKey)?.book ?: return Outcome.NONE
        return search(repo, http, policy, book, book.title, null)
    }

    /** Looks the rating up under the original title that OpenRouter, asked with [key], tells. */
    suspend fun translate(repo: LibraryRepository, http: Http, bookKey: String, key: String): Translated =
        translator(http, key)?.let { translated(repo, http, Regions.forLocale(Locale.getDefault().toLanguageTag()), bookKey, it) } ?: Translated(Outcome.MODEL_FAILED, null)

    /** A [Translator] that asks OpenRouter with [key]; null without a key. */
    fun translator(http: Http, key: String): Translator? = key.trim().takeIf(String::isNotEmpty)?.let { k ->
        val model = OpenRouter(http, k)
        // The text asked about comes last, on its own line.
        Translator { title, authors ->
            model.ask("Give the title under which this book was first published, in its original language, and nothing else.\n" +
                "Authors: ${authors.joinToString(", ")}\n$title")?.lines()?.first()?.trim()?.trim('"', '“', '”')?.takeIf(String::isNotEmpty)
        }
    }

    /** Looks the rating of [bookKey] up under the title [translator] tells; a find keeps that title. */
    suspend fun translated(repo: LibraryRepository, http: Http, policy: SearchPolicy, bookKey: String, translator: Translator): Translated {
        val book = repo.bookOnce(bookKey)?.book ?: return Translated(Outcome.NONE, null)
        val title = translator.original(book.title, book.authorList) ?: return Translated(Outcome.MODEL_FAILED, null)
        return Translated(search(repo, http, policy, book, title, title), title)
    }

    /** [rate] for every book that [RatingPolicy.lacks] a rating; [onProgress] hears done, total and found. Gives (books, found). */
    suspend fun pass(
        repo: LibraryRepository,
        http: Http,
        policy: SearchPolicy,
        onProgress: (done: Int, total: Int, found: Int) -> Unit,
    ): Pair<Int, Int> {
        val stars = repo.ratings().first().associateBy { it.bookKey }
        val books = repo.books().first().filter { RatingPolicy.lacks(it, stars[it.bookKey]) }
        return backfill(books, onProgress) { rate(repo, http, policy, it.bookKey) == Outcome.FOUND }
    }

    /** The identified books of [bookKeys] that lack a rating; none in mode [CoverDownload.NEVER]. */
    suspend fun autoPlan(repo: LibraryRepository, mode: CoverDownload, bookKeys: Collection<String>): List<String> {
        if (mode == CoverDownload.NEVER) return emptyList()
        return bookKeys.filter { key ->
            val book = repo.bookOnce(key)?.book
            book != null && book.identified && RatingPolicy.lacks(book, repo.rating(key).first())
        }
    }

    /** Asks the sources for [title] by the book's authors and stores a found or a nothing-found row. */
    private suspend fun search(repo: LibraryRepository, http: Http, policy: SearchPolicy, book: BookEntity, title: String, translated: String?): Outcome {
        val seen = Seen(http)
        val sources = DefaultSources.forPolicy(policy)
        val hit = sources.firstNotNullOfOrNull { it.rating(seen, title, book.authorList, policy) }
        val outcome = when {
            hit != null -> Outcome.FOUND
            seen.refused -> Outcome.UNAVAILABLE
            !seen.answered -> Outcome.NO_ANSWER
            else -> Outcome.NONE
        }
        if (outcome == Outcome.FOUND || outcome == Outcome.NONE) {
            repo.saveRating(
                RatingEntity(
                    book.bookKey, hit?.average, hit?.count ?: 0, hit?.source ?: sources.first().name, hit?.pageUrl,
                    book.title, book.authors, System.currentTimeMillis(), translated ?: hit?.title,
                ),
            )
        }
        return outcome
    }

    /** Passes calls on and remembers whether a server answered, and whether one refused. */
    private class Seen(private val http: Http) : Http {
        @Volatile var answered = false
        @Volatile var refused = false

        override fun get(url: String, headers: Map<String, String>) = seen(http.get(url, headers))

        override fun post(url: String, headers: Map<String, String>, body: String) = seen(http.post(url, headers, body))

        private fun seen(r: HttpResponse): HttpResponse {
            if (r.answered) answered = true
            if (r.status == 401 || r.status == 403 || r.status == 429 || r.status in 500..598) refused = true
            return r
        }
    }
}
