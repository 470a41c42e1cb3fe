package galvinix.app.descriptions

import galvinix.app.covers.CoverDownload
import galvinix.app.covers.backfill
import galvinix.app.data.LibraryRepository
import galvinix.core.discover.DescriptionFinder
import galvinix.core.discover.Http
import galvinix.core.discover.SearchPolicy
import galvinix.core.discover.sources.DefaultSources
import kotlinx.coroutines.flow.first

/** Descriptions looked up online: for one book, for the books of a scan, and for the whole library. */
object DescriptionSearch {
    /**
     * The finder of a user's own search. The sources need no account, so [key] (the stored
     * OpenRouter key) adds nothing to them.
     */
    fun finderForPerson(http: Http, policy: SearchPolicy, key: String?): DescriptionFinder =
        DescriptionFinder(http, DefaultSources.forPolicy(policy))

    /** Searches the book [bookKey]'s description, records the attempt and stores the best hit; gives how many were stored. */
    suspend fun fetch(repo: LibraryRepository, finder: DescriptionFinder, policy: SearchPolicy, bookKey: String): Int {
        val book = repo.bookOnce(bookKey)?.book ?: return 0
        val best = finder.find(DescriptionPolicy.query(book), policy, book.language).firstOrNull()
        repo.recordDescriptionAttempt(bookKey, System.currentTimeMillis())
        best ?: return 0
        repo.addDescriptions(bookKey, listOf(DescriptionPolicy.row(bookKey, best.text, best.source, best.language, best.pageUrl)), false)
        return 1
    }

    /** [fetch] for every book that [DescriptionPolicy.wants] one; [onProgress] hears done, total and found. Gives (books, found). */
    suspend fun pass(
        repo: LibraryRepository,
        finder: DescriptionFinder,
        policy: SearchPolicy,
        onProgress: (done: Int, total: Int, found: Int) -> Unit,
    ): Pair<Int, Int> {
        val books = repo.books().first().filter {
            DescriptionPolicy.wants(it, repo.descriptionsOnce(it.bookKey), repo.descriptionChoiceOnce(it.bookKey))
        }
        return backfill(books, onProgress) { fetch(repo, finder, policy, it.bookKey) > 0 }
    }

    /** The identified books of [bookKeys] that want a description and were never searched; none in mode [CoverDownload.NEVER]. */
    suspend fun autoPlan(repo: LibraryRepository, mode: CoverDownload, bookKeys: Collection<String>): List<String> {
        if (mode == CoverDownload.NEVER) return emptyList()
        return bookKeys.filter { key ->
            val book = repo.bookOnce(key)?.book
            book != null && book.identified && repo.descriptionAttemptOnce(key) == null &&
                DescriptionPolicy.wants(book, repo.descriptionsOnce(key), repo.descriptionChoiceOnce(key))
        }
    }
}
