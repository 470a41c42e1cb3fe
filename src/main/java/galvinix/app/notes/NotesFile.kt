/*
 * Exports a book's notes as text: name builds the file name, and text writes the title, the
 * authors and the notes in list order.
 */
package galvinix.app.notes

import java.util.Locale

/** A book's notes as a plain text file. */
object NotesFile {
    /** "Title — notes.txt", without the characters file names may not hold. */
    fun name(title: String, word: String): String = "${title.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").trim()} — $word.txt"

    /** The book's title and authors, then each note, newest first, with its title and date. */
    fun text(title: String, authors: String, notes: List<BookNote>, locale: Locale): String = buildString {
        append(title).append('\n')
        if (authors.isNotBlank()) append(authors).append('\n')
        // Each note starts after a blank line, and an untitled note gives just its date and text.
        BookNotes.ordered(notes).filterNot { BookNotes.isEmpty(it.title, it.text) }.forEach {
            append('\n')
            if (it.title.isNotBlank()) append(it.title.trim()).append('\n')
            append(BookNotes.date(it.changedAt, locale)).append('\n')
            // The text is trimmed at both ends, and its inner line breaks are kept.
            append(it.text.trim()).append('\n')
        }
    }
}
