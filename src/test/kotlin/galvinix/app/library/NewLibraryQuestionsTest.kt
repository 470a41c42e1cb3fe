/*
 * Checks NewLibraryQuestions, the small state machine that waits for background work after a first
 * folder is added, then asks whether to download the covers and descriptions its identified books
 * lack.
 */
package galvinix.app.library

import galvinix.app.data.BookEntity
import galvinix.app.library.DownloadQuestion.Kind.COVERS
import galvinix.app.library.DownloadQuestion.Kind.DESCRIPTIONS
import galvinix.app.library.NewLibraryState.ASKING
import galvinix.app.library.NewLibraryState.NONE
import galvinix.app.library.NewLibraryState.WAITING
import kotlin.test.Test
import kotlin.test.assertEquals

class NewLibraryQuestionsTest {
    private val bare = BookEntity("k", 1, "k", "folder", "Title", identified = true)
    private val dressed = bare.copy(bookKey = "d", coverUri = "file:/c.jpg", description = "Text")
    private val unknown = bare.copy(bookKey = "u", identified = false)

    @Test
    fun `a first folder waits for its work, then asks what its identified books lack until all is answered`() {
        val q = NewLibraryQuestions
        // A count of 0 starts waiting, while a count of 3 leaves the state at NONE.
        assertEquals(WAITING, q.onFolderAdded(NONE, 0))
        assertEquals(NONE, q.onFolderAdded(NONE, 3))
        val books = listOf(bare, dressed, unknown)
        // While the second argument is true, the state stays WAITING.
        assertEquals(WAITING, q.settle(WAITING, true, books, emptySet()))
        assertEquals(ASKING, q.settle(WAITING, false, books, emptySet()))
        // Only identified books count: bare lacks both, dressed has both and unknown is skipped,
        // so each kind counts one book.
        assertEquals(listOf(DownloadQuestion(COVERS, 1), DownloadQuestion(DESCRIPTIONS, 1)), q.pending(books, emptySet()))
        assertEquals(ASKING, q.settle(ASKING, false, books, setOf(COVERS)))
        // Once every asked kind is in the answered set, the state returns to NONE.
        assertEquals(NONE, q.settle(ASKING, false, books, setOf(COVERS, DESCRIPTIONS)))
        assertEquals(NONE, q.settle(WAITING, false, listOf(dressed, unknown), emptySet()))
        // Unknown kind names are dropped, and an unknown state name parses to NONE.
        assertEquals(setOf(COVERS), q.parseKinds(listOf("COVERS", "RATINGS")))
        assertEquals(NONE, q.parse("SOMETHING"))
    }
}
