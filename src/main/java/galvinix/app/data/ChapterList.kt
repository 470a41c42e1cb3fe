package galvinix.app.data

import kotlin.math.roundToLong

/** The chapters of a book in book time. */
object ChapterList {
    /** One chapter per file, titled by the file's title or name. */
    fun of(book: BookWithFiles): List<PlayableChapter> {
        val files = book.orderedFiles
        val starts = files.map { (it.startOffsetSec * 1000).roundToLong() }
        val end = (book.book.durationSec * 1000).roundToLong()
        return files.mapIndexed { i, f ->
            val next = starts.getOrNull(i + 1) ?: end
            val title = f.title?.takeIf { it.isNotBlank() }
                ?: f.relPath.substringAfterLast('/').substringBeforeLast('.')
            PlayableChapter(i, title, starts[i], (next - starts[i]).coerceAtLeast(0))
        }
    }

    /** Index of the last chapter starting at or before [positionMs]; 0 when there is none. */
    fun indexAt(chapters: List<PlayableChapter>, positionMs: Long): Int =
        chapters.indexOfLast { it.startMs <= positionMs }.coerceAtLeast(0)
}
