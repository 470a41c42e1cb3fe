/*
 * Checks that ChapterList builds chapters in play order, from a file's embedded chapters or else
 * one per file, timed within the whole book, and maps a position to its chapter.
 */
package galvinix.app.data

import kotlin.test.Test
import kotlin.test.assertEquals

class ChapterListTest {
    @Test
    fun `chapters come from a file's own chapters, else one a file, timed in the whole book`() {
        val book = BookWithFiles(
            BookEntity("k", 0, "k", "folder", "K", durationSec = 100.0),
            listOf(
                // Out of order on purpose: play order is `order`.
                AudioFileEntity("k", "b/Part 2.mp3", "u2", 1, 1, 40.0, 60.0, mtime = 0),
                AudioFileEntity(
                    "k", "a/Part 1.mp3", "u1", 0, 1, 60.0, 0.0, mtime = 0, title = "Opening",
                    chaptersJson = """[{"title":"One","startSec":0.0},{"startSec":30.0}]""",
                ),
            ),
        )
        // The untitled embedded chapter takes the file's title, and the second file, which has no
        // title, takes its name without folder or extension.
        val chapters = ChapterList.of(book)
        assertEquals(
            listOf(
                PlayableChapter(0, "One", 0, 30_000),
                PlayableChapter(1, "Opening", 30_000, 30_000),
                PlayableChapter(2, "Part 2", 60_000, 40_000),
            ),
            chapters,
        )
        // A position below zero falls to the first chapter, and 59 999 is still in the chapter
        // running from 30 000 to 60 000.
        assertEquals(listOf(0, 0, 1, 2), listOf(-5L, 0L, 59_999L, 99_000L).map { ChapterList.indexAt(chapters, it) })
    }
}
