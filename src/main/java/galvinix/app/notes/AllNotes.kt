/*
 * Builds the searchable list of notes across libraries. titles merges each library's key-to-title
 * map, and foldRight adds them from last to first, so the first library's title wins on a shared
 * key. rows orders the notes, drops empty ones, filters them by the query and turns each into a
 * Row with its card.
 */
package galvinix.app.notes

import galvinix.app.ui.TextSource
import galvinix.app.ui.folded
import java.util.Locale

/** The notes of all books in one list, searchable. */
object AllNotes {
    /**
     * A note's row: [book] is the title the libraries give it, else the one kept with the note;
     * [inLibrary] whether a library knows the book.
     */
    data class Row(val card: NoteCard, val bookKey: String, val book: String, val inLibrary: Boolean, val bookTitle: String)

    /** Book titles by key, from each library's map; the first library that knows a book names it. */
    fun titles(libraries: List<Map<String, String>>): Map<String, String> =
        libraries.foldRight(emptyMap()) { titles, acc -> acc + titles }

    /** The notes whose title, text or book title holds [query], newest first; a blank query keeps all. */
    fun rows(notes: List<BookNote>, query: String, known: Map<String, String>, t: TextSource, locale: Locale): List<Row> {
        // The query and every searched text both pass through folded before the containment test,
        // so they are compared in the same form.
        val q = folded(query.trim())
        return BookNotes.ordered(notes)
            .filterNot { BookNotes.isEmpty(it.title, it.text) }
            .filter { q.isEmpty() || listOf(it.title, it.text, it.bookTitle, known[it.bookKey] ?: "").any { s -> q in folded(s) } }
            .map { Row(BookNotes.card(it, t, locale), it.bookKey, known[it.bookKey] ?: it.bookTitle, it.bookKey in known, it.bookTitle) }
    }
}
