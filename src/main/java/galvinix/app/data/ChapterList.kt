/*
 * Builds the player's chapter list for a book from its files, in milliseconds of whole-book time,
 * and finds which chapter a position falls in.
 */
package galvinix.app.data

import kotlin.math.roundToLong

/** One chapter of a book as the player sees it: times in the whole book, in milliseconds. */
data class PlayableChapter(val index: Int, val title: String, val startMs: Long, val durationMs: Long)

/** A book's chapters, from its files' own chapters, or one chapter a file. */
object ChapterList {
    /**
     * Each file's chapters are shifted by the file's start offset; a file without chapters becomes
     * one chapter named by its title or its file name without extension. For example, a file at
     * offset 600 s with chapters at 0 and 300 s gives starts 600000 and 900000 ms.
     */
    fun of(book: BookWithFiles): List<PlayableChapter> {
        // Starts are then sorted and deduplicated by millisecond, and the first title at a shared
        // start is kept.
        val starts = book.orderedFiles.flatMap { file ->
            val name = file.title?.takeIf { it.isNotBlank() }
                ?: file.relPath.substringAfterLast('/').substringBeforeLast('.')
            file.chapters.ifEmpty { listOf(FileChapter(name, 0.0)) }.map { ch ->
                ((file.startOffsetSec + ch.startSec) * 1000).roundToLong() to (ch.title?.takeIf { it.isNotBlank() } ?: name)
            }
        }.sortedBy { it.first }.distinctBy { it.first }
        // The last chapter runs to the book's total duration.
        val endMs = (book.book.durationSec * 1000).roundToLong()
        return starts.mapIndexed { i, (start, title) ->
            val next = starts.getOrNull(i + 1)?.first ?: endMs
            // A start lying past the next one or past the book's end gets length 0 rather than a
            // negative one.
            PlayableChapter(i, title, start, (next - start).coerceAtLeast(0))
        }
    }

    /** The index of the chapter that [positionMs] falls in; 0 before the first or with none. */
    fun indexAt(chapters: List<PlayableChapter>, positionMs: Long): Int =
        chapters.indexOfLast { it.startMs <= positionMs }.coerceAtLeast(0)
}
