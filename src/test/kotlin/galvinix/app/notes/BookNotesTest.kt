/*
 * Saves, edits, deletes and restores book notes through LibraryRepository, and checks how
 * BookNotes lists one book's notes and how AllNotes lists and filters all of them.
 */
package galvinix.app.notes

import galvinix.app.data.LibraryRepository
import galvinix.app.ui.TextSource
import galvinix.desktop.data.DesktopDatabase
import java.nio.file.Path
import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class BookNotesTest {
    @TempDir
    lateinit var dir: Path

    private val db by lazy { DesktopDatabase.open(dir.resolve("library.db")) }
    private var changes = 0
    private val repo by lazy { LibraryRepository(db.library(), notesChanged = { changes++ }) }
    /**
     * Returns each key unchanged, so an untitled note shows the key notes_untitled.
     */
    private val t = object : TextSource {
        override fun text(key: String, vararg args: Any) = key
        override fun plural(key: String, n: Int, vararg args: Any) = key
    }

    @AfterTest
    fun close() = db.close()

    @Test
    fun `a note saved, edited and deleted shows in the book's and the all-notes lists`() = runBlocking {
        suspend fun book(key: String) = BookNotes.cards(repo.bookNotes(key).first(), t, Locale.ENGLISH).map { it.title }
        // The map gives the display name for book a; book b, which is not in the map, shows the
        // title stored on its note.
        suspend fun all(query: String) =
            AllNotes.rows(repo.allBookNotes().first(), query, mapOf("a" to "Emma"), t, Locale.ENGLISH).map { it.card.title to it.book }

        val new = repo.saveBookNote(BookNote("", "a", "Emma (old)", "Austen", "First", "Words", 0, 10, "dev"), 10)
        assertTrue(new.uid.isNotBlank())
        repo.saveBookNote(BookNote("", "b", "Persuasion", "Austen", "", "Later", 0, 20, "dev"), 20)
        // This note, which has a blank title and no text, is not listed in any of the checks
        // below.
        repo.saveBookNote(BookNote("", "a", "Emma", "Austen", " ", "", 0, 30, "dev"), 30)
        val edited = repo.saveBookNote(new.copy(title = "Édited"), 40)
        // Editing keeps the first createdAt of 10, even though the note is saved at 40.
        assertEquals(10, edited.createdAt)
        assertEquals(listOf("Édited"), book("a"))
        assertEquals(listOf("Édited" to "Emma", "notes_untitled" to "Persuasion"), all(""))
        // The query matches ignoring case and accents, so edit finds Édited.
        assertEquals(listOf("Édited" to "Emma"), all("edit"))
        assertEquals(listOf("notes_untitled" to "Persuasion"), all("persu"))

        assertEquals(edited, repo.deleteBookNote(edited.uid))
        assertEquals(emptyList(), book("a"))
        assertEquals(listOf("notes_untitled" to "Persuasion"), all(""))
        repo.restoreBookNote(edited)
        assertEquals(edited, repo.bookNoteOnce(edited.uid))
        // Four saves, one delete and one restore make six change calls.
        assertEquals(6, changes)
        // The slash in the book name becomes an underscore, and the kind and .txt are appended.
        assertEquals("Emma _ x — notes.txt", NotesFile.name("Emma / x", "notes"))
    }
}
