/*
 * Downloads a book's queued cover images and turns job snapshots into the images still pending and
 * the overall progress. download checks the repository before each fetch, stores through
 * CoverDownloads and reports through onDone. pending and progress read WorkSnapshot images as tags
 * made by imageTag, so both sides must keep the url-newline-source form.
 */
package galvinix.app.covers

import galvinix.app.data.LibraryRepository
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** Downloads of the pictures queued for one book, and what the page shows of them meanwhile. */
object CoverQueue {
    /**
     * Fetches each of [images] that the book has not stored yet and stores it as a downloaded cover;
     * [onDone] hears how many images are done after each. A [manual] pick is also shown, when its
     * user has chosen no cover yet. Gives how many were stored.
     */
    suspend fun download(
        repo: LibraryRepository,
        covers: CoverStore,
        fetcher: CoverFetcher,
        bookKey: String,
        images: List<CoverPolicy.Image>,
        manual: Boolean,
        onDone: suspend (Int) -> Unit,
    ): Int {
        // Counts only pictures actually stored, not those skipped as present or that fetched as
        // null.
        var stored = 0
        // ensureActive runs before each image, so a cancelled job stops between fetches and not
        // only at the end.
        images.forEachIndexed { i, image ->
            coroutineContext.ensureActive()
            // Stored covers are read again for every image, so an address stored meanwhile, or
            // earlier in this list, is not fetched twice.
            if (repo.coversOnce(bookKey).none { it.imageUrl == image.url }) {
                val picture = fetcher.fetch(image.url)
                if (picture != null) {
                    val cover = CoverDownloads.store(repo, covers, bookKey, picture.bytes, picture.contentType, DOWNLOADED, image.source, image.url)
                    // Only the first picture stored in a manual job can become the choice, and
                    // only while the book has no cover choice at all.
                    if (manual && stored == 0 && repo.coverChoiceOnce(bookKey) == null) repo.chooseCover(bookKey, "cover", cover.id.toString())
                    stored++
                }
            }
            // Reported for every image, skipped or not, so the count reaches images.size when the
            // loop ends.
            onDone(i + 1)
        }
        return stored
    }

    /** An image as a tag that [pending] can turn back into it. */
    fun imageTag(image: CoverPolicy.Image): String = image.url + "\n" + image.source.orEmpty()

    /** The images that active [jobs] have still to fetch, without those [stored] already (by address). */
    fun pending(jobs: List<WorkSnapshot>, stored: Set<String>): List<CoverPolicy.Image> =
        jobs.filter { it.active }.flatMap { it.images.drop(it.done) }
            .map { tag -> CoverPolicy.Image(tag.substringBefore('\n'), tag.substringAfter('\n').ifEmpty { null }) }
            .filter { it.url !in stored }
            .distinctBy { it.url }

    /** Images done and images queued over all [jobs]; null when none is queued. */
    fun progress(jobs: List<WorkSnapshot>): Pair<Int, Int>? =
        if (jobs.isEmpty()) null else jobs.sumOf { it.done } to jobs.sumOf { it.images.size }

    /**
     * The kind saved with every cover this queue stores.
     */
    const val DOWNLOADED = "downloaded"
}
