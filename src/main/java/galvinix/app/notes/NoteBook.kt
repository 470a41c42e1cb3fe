/*
 * Finds the book a notes screen refers to by asking the libraries in order, the active one first.
 * It describes the book with a title and authors line and says where it was found. When no library
 * has the book, the line is built from the title kept with the note.
 */
package galvinix.app.notes

import galvinix.app.data.BookEntity
import galvinix.app.library.Libraries
import galvinix.app.library.LibraryId
import galvinix.app.ui.TextSource

/**
 * The book a notes screen is about, as the libraries know it: [line] names it; [available] when a
 * library has it, and it [opens] from the screen when that is the active library.
 */
data class NoteBook(
    val line: String,
    val available: Boolean,
    val opens: Boolean,
    val book: BookEntity?,
    val library: LibraryId?,
    val place: Place,
) {
    /** Where the book is: in the active library, in another known one, or in none. */
    enum class Place { ACTIVE, OTHER, NONE }

    companion object {
        /** Looks for the book in the active library, then in the other known ones; [title] names one found in none. */
        suspend fun find(libraries: Libraries, key: String, title: String, t: TextSource): NoteBook {
            val active = libraries.active.value
            // The active library is asked first, and it is removed from the rest so it is not
            // asked twice.
            for (library in listOf(active) + (libraries.known.value - active)) {
                // A library that does not answer is passed over.
                val book = runCatching { library.books.bookOnce(key)?.book }.getOrNull() ?: continue
                // Blank parts are left out, so a book with no authors gives just its title and no
                // dash.
                val line = listOf(book.title, book.authorList.joinToString(", ")).filter { it.isNotBlank() }.joinToString(" — ")
                val place = if (library == active) Place.ACTIVE else Place.OTHER
                // Only a book found in the active library opens.
                return NoteBook(line, true, place == Place.ACTIVE, book, library.id, place)
            }
            return NoteBook(t.text("notes_book_gone", title), false, false, null, null, Place.NONE)
        }
    }
}
