/*
 * Picks and stores cover images. autoPlan lists the surfaced picture for each book without a
 * cover, storePicked saves a user's file, and CoverBackfill.pass goes through backfill trying the
 * surfaced picture and then search hits for every book without a cover. All storing goes through
 * store, which saves the bytes in the CoverStore and adds a cover row carrying its new id.
 */
package galvinix.app.covers

import galvinix.app.data.BookEntity
import galvinix.app.data.CoverEntity
import galvinix.app.data.LibraryRepository
import galvinix.core.discover.CoverFinder
import galvinix.core.discover.SearchPolicy
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

/** The covers that come without a user's search: the ones the identification surfaced, and pictures a user picks. */
object CoverDownloads {
    /**
     * For each of [bookKeys] that lacks a cover, the picture its identification surfaced; none
     * while downloads are set to [CoverDownload.NEVER].
     */
    suspend fun autoPlan(repo: LibraryRepository, mode: CoverDownload, bookKeys: Collection<String>): List<Pair<String, CoverPolicy.Image>> {
        // NEVER stops before any lookup; every other mode plans the same way here.
        if (mode == CoverDownload.NEVER) return emptyList()
        return bookKeys.mapNotNull { key ->
            val book = repo.bookOnce(key)?.book ?: return@mapNotNull null
            // A book with its own picture or a stored cover is skipped.
            if (!CoverBackfill.needsCover(book, repo.coversOnce(key))) return@mapNotNull null
            // A book with no surfaced picture is left out of the plan.
            surfaced(repo, book)?.let { key to it }
        }
    }

    /** The picture of the book's confirmed identity, else of the best candidate of an identified book. */
    suspend fun surfaced(repo: LibraryRepository, book: BookEntity): CoverPolicy.Image? {
        // A confirmation wins only when it has an image URL; without one, the candidates are
        // tried.
        repo.confirmation(book.bookKey).first()?.let { c -> c.imageUrl?.let { return CoverPolicy.Image(it, c.source) } }
        // Only the first candidate is used, and only for an identified book; if it has no image
        // URL, the result is null.
        return book.candidates.firstOrNull()?.takeIf { book.identified }?.let { c -> c.imageUrl?.let { CoverPolicy.Image(it, c.source) } }
    }

    /** Stores a picture a user picked on their computer, named [name]; null when [type] says it is none. */
    suspend fun storePicked(repo: LibraryRepository, covers: CoverStore, bookKey: String, bytes: ByteArray, type: String?, name: String?): CoverEntity? =
        type?.let { store(repo, covers, bookKey, bytes, it, "picked", name, null) }

    /** Saves the picture's file and its cover row. */
    internal suspend fun store(
        repo: LibraryRepository, covers: CoverStore, bookKey: String, bytes: ByteArray, type: String,
        kind: String, source: String?, imageUrl: String?,
    ): CoverEntity {
        // The file is saved first, and its path goes into the row stamped with the current time.
        val cover = CoverEntity(bookKey = bookKey, kind = kind, path = covers.save(bytes, type), source = source, imageUrl = imageUrl, addedAt = System.currentTimeMillis())
        // The row is returned with the id addCover gave.
        return cover.copy(id = repo.addCover(cover))
    }
}

/** Covers for the books that have none: the whole-library pass. */
object CoverBackfill {
    /** Whether a book has no picture at all: none in its folder or files, and none stored. */
    fun needsCover(book: BookEntity, covers: List<CoverEntity>): Boolean = !book.hasCover && covers.isEmpty()

    /** The search text for a book's cover: its title and first author. */
    fun query(book: BookEntity): String = listOfNotNull(book.title, book.authorList.firstOrNull()).joinToString(" ")

    /**
     * Finds and stores a cover for every book that [needsCover]: the surfaced picture, else the
     * first of the search hits that fetches. [onProgress] hears books done, books in all and
     * covers found after each book. Gives (books, covers found).
     */
    suspend fun pass(
        repo: LibraryRepository,
        finder: CoverFinder,
        policy: SearchPolicy,
        fetcher: CoverFetcher,
        covers: CoverStore,
        onProgress: (done: Int, total: Int, found: Int) -> Unit,
    ): Pair<Int, Int> {
        // Chosen once at the start, by reading each book's covers.
        val books = repo.books().first().filter { needsCover(it, repo.coversOnce(it.bookKey)) }
        return backfill(books, onProgress) { book ->
            val surfaced = CoverDownloads.surfaced(repo, book)
            // The search is made only when the surfaced picture does not fetch.
            val images = sequenceOf(surfaced).filterNotNull() +
                sequence { yieldAll(finder.find(query(book), policy).take(TRIED).map { CoverPolicy.Image(it.imageUrl, it.source) }) }
            // fetch gives null when a picture cannot be had, and the first that fetches wins: if
            // the surfaced picture and hit one fail and hit two fetches, hit two is stored and hit
            // three is never fetched.
            val hit = images.firstNotNullOfOrNull { image -> fetcher.fetch(image.url)?.let { image to it } }
            // The book counts as found only when a cover was stored.
            hit?.let { (image, picture) ->
                CoverDownloads.store(repo, covers, book.bookKey, picture.bytes, picture.contentType, CoverQueue.DOWNLOADED, image.source, image.url)
            } != null
        }
    }

    /** How many search hits are tried per book. */
    private const val TRIED = 3
}

/** Runs [find] over [items] until cancelled; [onProgress] hears done, total and found after each item. Gives (items, found). */
internal suspend fun <T> backfill(items: List<T>, onProgress: (done: Int, total: Int, found: Int) -> Unit, find: suspend (T) -> Boolean): Pair<Int, Int> {
    var found = 0
    // Cancellation is checked before each item, so a cancelled pass stops between books and throws
    // instead of returning.
    items.forEachIndexed { i, item ->
        coroutineContext.ensureActive()
        if (find(item)) found++
        onProgress(i + 1, items.size, found)
    }
    // Three items found at the first and third report 1,3,1 then 2,3,1 then 3,3,2, and return (3,
    // 2).
    return items.size to found
}
