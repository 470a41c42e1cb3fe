/*
 * Stores the pictures embedded in audio files as books' embedded covers, at most one for each book
 * per run.
 */
package galvinix.app.covers

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.LibraryRepository

/** The pictures that audio files carry inside them, stored as the books' "embedded" covers. */
object FileArt {
    /**
     * For each of [books] that has no embedded cover yet, reads the picture of its first file
     * that carries one through [read] and stores it; bytes that are no image are skipped.
     */
    suspend fun extractAll(
        repo: LibraryRepository,
        covers: CoverStore,
        books: List<BookWithFiles>,
        read: (AudioFileEntity) -> ByteArray?,
    ) {
        for (b in books) {
            val key = b.book.bookKey
            // Only the first file in play order that is flagged hasCover is tried; if its bytes
            // fail, later files are not.
            val file = b.orderedFiles.firstOrNull { it.hasCover } ?: continue
            // A book that already has an embedded cover is skipped, so running this again adds no
            // duplicates.
            if (repo.coversOnce(key).any { it.kind == EMBEDDED }) continue
            val bytes = read(file) ?: continue
            // The type comes from the bytes themselves, not from what the tag claims.
            val type = ImageSniff.type(bytes) ?: continue
            CoverDownloads.store(repo, covers, key, bytes, type, EMBEDDED, null, null)
        }
    }

    /**
     * The kind saved with every cover taken from a file.
     */
    private const val EMBEDDED = "embedded"
}
