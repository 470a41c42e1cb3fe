/*
 * Converts one harvested folder into database rows. For each book that detection found, it looks
 * up each file's snapshot entry and builds AudioFileEntity rows with running start offsets. It
 * then builds a BookEntity whose duration and file count come from those rows. Chapters, tags,
 * candidates and images are stored as JSON text through BookEntity.JSON.
 */
package galvinix.app.data

import galvinix.app.scan.DetectionResult
import galvinix.core.model.Snapshot

/** Turns a harvested folder and what detection made of it into the rows of its books and files. */
object SnapshotMapper {
    /**
     * One book with its files in play order per detected book of folder [rootId]; [uriOf] gives a
     * path below the folder as a `file:` URI. A file starts where the one before it ends.
     */
    fun books(snapshot: Snapshot, result: DetectionResult, rootId: Long, uriOf: (String) -> String): List<BookWithFiles> {
        // Every path that detection names must be in the snapshot, since getValue below throws
        // when it is not.
        val entries = snapshot.files.associateBy { it.relPath }
        return result.books.map { d ->
            var start = 0.0
            // Running sum: files of 600 s and 900 s start at 0 and 600, and start ends at 1500,
            // which becomes the book's durationSec. A file without a duration counts as 0 s.
            val files = d.files.mapIndexed { order, relPath ->
                val e = entries.getValue(relPath)
                val a = e.audio ?: Snapshot.AudioInfo()
                val length = a.durationSec ?: 0.0
                AudioFileEntity(
                    d.bookKey, relPath, uriOf(relPath), order, e.size, length, start,
                    BookEntity.JSON.encodeToString(a.chapters.map { FileChapter(it.title, it.startSec, it.endSec) }),
                    a.tags["title"], e.mtime, BookEntity.JSON.encodeToString(a.tags), a.hasCover, a.codec, a.bitrate?.toInt(),
                ).also { start += length }
            }
            // The cover is appended to the image list, and distinct drops it when it is already
            // listed.
            val images = (d.images + listOfNotNull(d.coverRelPath)).distinct().map { FolderImage(it, uriOf(it)) }
            val book = BookEntity(
                d.bookKey, rootId, d.location, d.locationKind, d.title, d.subtitle, BookEntity.names(d.authors),
                BookEntity.names(d.narrators), d.series, d.sequence, d.year, language = d.language,
                identified = d.identified, confidence = d.confidence, form = d.form, durationSec = start,
                fileCount = files.size, hasCover = images.isNotEmpty() || files.any { it.hasCover },
                coverRelPath = d.coverRelPath, coverUri = d.coverRelPath?.let(uriOf), notes = d.notes,
                candidatesJson = BookEntity.JSON.encodeToString(d.candidates), imagesJson = BookEntity.JSON.encodeToString(images),
                fileDescription = d.fileDescription,
            )
            BookWithFiles(book, files)
        }
    }
}
