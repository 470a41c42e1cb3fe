/*
 * Holds one book's row in the library list and derives what that row shows. LibraryRow carries the
 * progress, read mark, notes and ratings joined to the book. RowText formats the author and meta
 * lines, RowBadge flags a doubtful identification, and PaneBook picks the side-pane book. That
 * pick falls back to the most recently played book, then to the first book by LibraryRows.byTitle.
 */
package galvinix.app.ui.library

import galvinix.app.data.BookEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.RatingEntity
import galvinix.app.notes.BookNote
import galvinix.app.ui.TextSource
import galvinix.app.ui.formatDurationShort
import galvinix.app.ui.percentOf
import java.util.Locale

/** One book of the library list, with how far it was heard, whether it was read, its notes and ratings. */
data class LibraryRow(
    val book: BookEntity,
    val progress: ProgressEntity?,
    val read: Boolean,
    val notes: List<BookNote> = emptyList(),
    val rating: RatingEntity? = null,
    val ownStars: Int? = null,
) {
    /** How much was heard, 0 to 1; a finished or read book counts as whole. */
    val fraction: Float
        get() = when {
            // A read mark or finished progress wins over any position.
            read || progress?.finished == true -> 1f
            // A missing or non-positive duration gives 0, so the division below never has a zero
            // divisor.
            progress == null || book.durationSec <= 0 -> 0f
            else -> (progress.positionMs / (book.durationSec * 1000)).toFloat().coerceIn(0f, 1f)
        }

    val hasNotes: Boolean get() = notes.isNotEmpty()

    /** The first line of the newest note, its title or else its text, at most 120 characters. */
    val noteLine: String?
        get() = notes.maxByOrNull { it.changedAt }?.let { n ->
            n.title.ifBlank { n.text }.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(120)
        }
}

/** The texts of a row in the library list. */
object RowText {
    /** The authors, or "unknown author". */
    fun author(book: BookEntity, t: TextSource): String =
        book.authorList.joinToString(", ").ifEmpty { t.text("library_unknown_author") }

    /** Length, then read, finished or how far heard, then the stars: own ones, else the looked-up average. */
    fun meta(r: LibraryRow, t: TextSource): String {
        // Read comes before finished, and the progress text shows only once something was heard,
        // so an unstarted book shows just its length and stars.
        val heard = when {
            r.read -> t.text("library_meta_read")
            r.progress?.finished == true -> t.text("library_meta_finished")
            r.fraction > 0f -> t.text("library_meta_progress", percentOf(r.fraction))
            else -> null
        }
        // Own stars print as a whole number, as in ★ 4. The average uses Locale.ROOT, so it always
        // prints one decimal after a point, as in ★ 4.3.
        val stars = r.ownStars?.let { "★ $it" } ?: r.rating?.average?.let { "★ %.1f".format(Locale.ROOT, it) }
        return listOfNotNull(formatDurationShort(r.book.durationSec), heard, stars).joinToString(" · ")
    }
}

/** The mark on a book whose details were not found, or found without certainty. */
enum class RowBadge {
    UNIDENTIFIED,
    UNCERTAIN,
    ;

    companion object {
        /** The scan's confidences that need no check. */
        private val CERTAIN = setOf("CONFIRMED", "HIGH")

        /**
         * Unidentified is checked first, so a book that is neither identified nor certain shows
         * only UNIDENTIFIED; any confidence outside CERTAIN gives UNCERTAIN.
         */
        fun of(book: BookEntity): RowBadge? = when {
            !book.identified -> UNIDENTIFIED
            book.confidence !in CERTAIN -> UNCERTAIN
            else -> null
        }
    }
}

/** The book shown beside the list. */
object PaneBook {
    /** The [selected] book, else the one played last, else the first by title; null for an empty list. */
    fun pick(selected: String?, all: List<LibraryRow>): String? =
        selected
            ?: all.filter { it.progress?.lastPlayedAt != null }.maxByOrNull { it.progress!!.lastPlayedAt!! }?.book?.bookKey
            ?: all.minWithOrNull(LibraryRows.byTitle)?.book?.bookKey
}
