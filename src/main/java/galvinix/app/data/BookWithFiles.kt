package galvinix.app.data

/**
 * A book with its audio files.
 *
 * Smallest version for the bookmark rows; the data issue (part A) completes it.
 */
data class BookWithFiles(val book: BookEntity, val files: List<AudioFileEntity>) {
    val orderedFiles: List<AudioFileEntity> get() = files.sortedBy { it.order }
}

/** A chapter of the whole book, in milliseconds from the book's start. */
data class PlayableChapter(val index: Int, val title: String, val startMs: Long, val durationMs: Long)

/** The chapters of a book, made from its files' own chapters. */
object ChapterList {
    /**
     * Each file's own chapters, or the file as one chapter when it has none, in order of their
     * starts; a chapter lasts until the next one starts, the last until the book ends.
     */
    fun of(book: BookWithFiles): List<PlayableChapter> {
        val starts = book.orderedFiles.flatMap { f ->
            val name = f.title?.takeIf { it.isNotBlank() } ?: f.relPath.substringAfterLast('/').substringBeforeLast('.')
            val own = f.chapters
            if (own.isEmpty()) listOf(Math.round(f.startOffsetSec * 1000) to name)
            else own.map { Math.round((f.startOffsetSec + it.startSec) * 1000) to (it.title ?: name) }
        }.sortedBy { it.first }.distinctBy { it.first }
        val endMs = Math.round(book.book.durationSec * 1000)
        return starts.mapIndexed { i, (start, title) ->
            val next = starts.getOrNull(i + 1)?.first ?: endMs
            PlayableChapter(i, title, start, (next - start).coerceAtLeast(0))
        }
    }
}
