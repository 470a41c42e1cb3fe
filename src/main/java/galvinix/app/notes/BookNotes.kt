/*
 * Prepares notes for lists: ordered sorts them newest change first, empty notes are dropped, and
 * card turns each note into a NoteCard with a localized date and a one-line preview. NotesFile and
 * AllNotes reuse the same order and date.
 */
package galvinix.app.notes

import galvinix.app.ui.TextSource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** A book's notes as the notes screen lists them. */
object BookNotes {
    /**
     * Longest preview in characters before it is cut and given an ellipsis.
     */
    private const val PREVIEW = 120

    /** Newest change first; of notes changed at once, the newer first. */
    fun ordered(notes: List<BookNote>): List<BookNote> =
        notes.sortedWith(compareByDescending<BookNote> { it.changedAt }.thenByDescending { it.createdAt })

    /** A note with neither title nor text; it is kept but not listed. */
    fun isEmpty(title: String, text: String): Boolean = title.isBlank() && text.isBlank()

    fun cards(notes: List<BookNote>, t: TextSource, locale: Locale): List<NoteCard> =
        ordered(notes).filterNot { isEmpty(it.title, it.text) }.map { card(it, t, locale) }

    /**
     * An untitled note shows the notes_untitled text and sets untitled. Whitespace runs in the
     * preview collapse to one space. A 200-character text keeps its first 120 characters, minus
     * trailing spaces, followed by "…".
     */
    internal fun card(note: BookNote, t: TextSource, locale: Locale) = NoteCard(
        note.uid,
        note.title.trim().ifEmpty { t.text("notes_untitled") },
        note.title.isBlank(),
        date(note.changedAt, locale),
        note.text.trim().replace(Regex("\\s+"), " ").let { if (it.length > PREVIEW) it.take(PREVIEW).trimEnd() + "…" else it },
    )

    /** A moment as a medium date and short time in the [locale]. */
    internal fun date(at: Long, locale: Locale): String = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(locale).format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()))
}
