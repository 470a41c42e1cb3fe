/*
 * Repeats detection for one stored book, so that a user can look up its identity again. The book's
 * stored file rows are rebuilt into a snapshot, and the service is run over it. The new online
 * answers are merged into the folder's discovery file, and the candidates are written to the
 * repository. The answered callback together with Counting tells an offline look-up apart from one
 * that really found nothing.
 */
package galvinix.app.scan

import galvinix.app.data.BookEntity
import galvinix.app.data.Identification
import galvinix.app.data.LibraryRepository
import galvinix.core.discover.Http
import galvinix.core.discover.HttpResponse
import galvinix.core.model.FileKind
import galvinix.core.model.Snapshot
import java.util.concurrent.atomic.AtomicInteger

/** A user's look-up of one book's identity online: its candidates are found again and stored. */
object IdentifyOnline {
    /** Passes calls to [delegate] and counts those that some server [answered]. */
    class Counting(private val delegate: Http) : Http {
        /**
         * An atomic counter, so that calls made on several threads each count once.
         */
        private val count = AtomicInteger()

        val answered: Int get() = count.get()

        override fun get(url: String, headers: Map<String, String>) = counted(delegate.get(url, headers))

        override fun post(url: String, headers: Map<String, String>, body: String) = counted(delegate.post(url, headers, body))

        /**
         * The response is returned unchanged; only responses marked answered are counted.
         */
        private fun counted(r: HttpResponse) = r.also { if (it.answered) count.incrementAndGet() }
    }

    /** No candidate was found and no server answered a single call: the look-up was offline. */
    class NobodyAnswered : Exception("no source answered")

    /**
     * How a look-up ended: [status] "agreed" (the best candidate is the book's identity already),
     * "found" or "none", and how many [candidates] the book has now.
     */
    data class Outcome(val status: String, val candidates: Int)

    /**
     * Detects the book [bookKey] again from its stored files with [service], stores its candidates
     * and the answers in [discoveries]; null when the book is gone. [answered] counts the calls
     * that reached a server, see [NobodyAnswered].
     */
    suspend fun run(
        repo: LibraryRepository,
        discoveries: DiscoveryStore,
        service: DetectionService,
        bookKey: String,
        answered: () -> Int,
    ): Outcome? {
        /**
         * Returns null when the repository has no such book.
         */
        val stored = repo.bookOnce(bookKey) ?: return null
        /**
         * The snapshot holds only the stored audio files, so images and text files play no part
         * here. Tags that do not parse become empty.
         */
        val snapshot = Snapshot(stored.orderedFiles.map { f ->
            val tags = runCatching { BookEntity.JSON.decodeFromString<Map<String, String>>(f.tagsJson) }.getOrDefault(emptyMap())
            Snapshot.Entry(f.relPath, FileKind.AUDIO, f.size, f.mtime, Snapshot.AudioInfo(f.durationSec, tags, hasCover = f.hasCover))
        })
        /**
         * Progress is ignored.
         */
        val result = service.detect(snapshot) { _, _, _ -> }
        /**
         * Only the first detected book's candidates are used; none when nothing was detected.
         */
        val candidates = result.books.firstOrNull()?.candidates.orEmpty()
        val rootId = stored.book.rootId
        /**
         * Stored answers for other keys are kept, and new answers replace those with the same key.
         * This save happens before the offline check.
         */
        discoveries.save(rootId, Discovery(discoveries.load(rootId).books + result.discovery.books))
        /**
         * Candidates kept from earlier answers count as a result, so this throws only when there
         * are none and no server answered.
         */
        if (candidates.isEmpty() && answered() == 0) throw NobodyAnswered()
        repo.setCandidates(bookKey, candidates)
        val status = when {
            candidates.isEmpty() -> "none"
            // "agreed" when the best candidate is the same work as the book's accepted identity;
            // for example, one candidate that matches gives Outcome("agreed", 1).
            Identification.sameWork(Identification.accepted(stored.book), candidates[0]) -> "agreed"
            else -> "found"
        }
        return Outcome(status, candidates.size)
    }
}
