/*
 * Checks LibraryRows. It builds one row per book from books, progress, read marks and notes, then
 * splits the rows into sections by view, sort direction, search text and a recent shelf. The rows
 * are built once and reused with different section arguments. Each result is reduced to section
 * keys with their book keys for comparison.
 */
package galvinix.app.ui.library

import galvinix.app.data.BookEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.ReadMarkEntity
import galvinix.app.notes.BookNote
import galvinix.app.ui.TextSource
import kotlin.test.Test
import kotlin.test.assertEquals

class LibraryRowsTest {
    /**
     * Keys come back unchanged, so the section keys stay predictable.
     */
    private val t = object : TextSource {
        override fun text(key: String, vararg args: Any) = key
        override fun plural(key: String, n: Int, vararg args: Any) = key
    }

    /**
     * Every book lasts 100 s, so book d's position of 100 000 ms is its full length.
     */
    private fun book(key: String, title: String, authors: String = "", series: String? = null, sequence: String? = null, added: Long = 0) =
        BookEntity(key, 1, key, "folder", title, authors = authors, series = series, sequence = sequence, addedAt = added, durationSec = 100.0)

    /**
     * Émile sorts between Candide and Micromégas in the title view, so the sort folds accents.
     * Book e has no author.
     */
    private val books = listOf(
        book("a", "Émile", "Rousseau", added = 3),
        book("b", "Zadig", "Voltaire", added = 1),
        book("c", "Candide", "Voltaire", "Contes", "2", added = 2),
        book("d", "Micromégas", "Voltaire", "Contes", "10", added = 4),
        book("e", "Anonymous tales", added = 5),
    )
    /**
     * The recent shelf is ordered by lastPlayedAt. Book d is marked finished, and book a, although
     * played last, is marked read below.
     */
    private val progress = listOf(
        ProgressEntity("b", 50_000, 10, null, false, lastPlayedAt = 10),
        ProgressEntity("c", 10_000, 20, null, false, lastPlayedAt = 20),
        ProgressEntity("d", 100_000, 30, null, true, lastPlayedAt = 30),
        ProgressEntity("a", 10_000, 40, null, false, lastPlayedAt = 40),
    )
    /**
     * Only book e has a note, and its text is searched too.
     */
    private val notes = mapOf("e" to listOf(BookNote("n", "e", "", "", "", "A dragon at the mill", 1, 1, "dev")))
    private val rows = LibraryRows.of(books, progress, listOf(ReadMarkEntity("a", 1, "dev")), emptyList(), emptyList(), notes)

    private fun sections(query: String = "", view: LibraryView = LibraryView.TITLE, descending: Boolean = false, recent: Int = 0, collapsed: Boolean = false) =
        LibraryRows.sections(rows, query, view, descending, recent, collapsed, notes, t).map { s -> s.key to s.rows.map { it.book.bookKey } }

    @Test
    fun sectionsFollowTheView() {
        assertEquals(listOf("all" to listOf("e", "c", "a", "d", "b")), sections())
        // Descending by date added, addedAt values 5, 4, 3, 2 and 1 give e, d, a, c, b.
        assertEquals(listOf("all" to listOf("e", "d", "a", "c", "b")), sections(view = LibraryView.ADDED, descending = true))
        // Books with no author form a section with an empty name, which stays last in both
        // directions.
        assertEquals(
            listOf("author:Rousseau" to listOf("a"), "author:Voltaire" to listOf("c", "d", "b"), "author:" to listOf("e")),
            sections(view = LibraryView.AUTHOR),
        )
        assertEquals(listOf("author:Voltaire", "author:Rousseau", "author:"), sections(view = LibraryView.AUTHOR, descending = true).map { it.first })
    }

    @Test
    fun searchIgnoresCaseAndAccentsAndReadsNotes() {
        // Spaces are trimmed, and emile finds Émile, so case and accents are ignored.
        assertEquals(listOf("all" to listOf("a")), sections(" emile "))
        // Search matches the series name. With recent set to 3 only the all section comes back, so
        // searching drops the recent shelf.
        assertEquals(listOf("all" to listOf("c", "d")), sections("CONTES", recent = 3))
        assertEquals(listOf("all" to listOf("e")), sections("dragon"))
        assertEquals(listOf("all" to emptyList<String>()), sections("nothing"))
    }

    @Test
    fun recentHoldsStartedUnfinishedBooksPlayedLast() {
        // a is read and d finished, so only c and b are recent, c played last.
        assertEquals("recent" to listOf("c"), sections(recent = 1).first())
        assertEquals("recent" to listOf("c", "b"), sections(recent = 3).first())
        // Collapsing keeps the recent section but empties it, while a recent count of 0 removes
        // the section.
        assertEquals("recent" to emptyList<String>(), sections(recent = 3, collapsed = true).first())
        assertEquals(listOf("all"), sections(recent = 0).map { it.first })
        // Books c and b appear both in recent and in all, yet distinctBooks counts 5, so a book
        // shown twice counts once.
        assertEquals(5, LibraryOrder.distinctBooks(LibraryRows.sections(rows, "", LibraryView.TITLE, false, 3, false, notes, t)))
    }
}
