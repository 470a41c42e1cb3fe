/*
 * Builds the texts of the queue page, the up-next card and the book page's queue button from the
 * playback models, looking up every string through a TextSource.
 */
package galvinix.app.ui

import galvinix.app.data.BookEntity
import galvinix.app.playback.QueueRow
import galvinix.app.playback.QueueView
import galvinix.app.playback.UpNext

/** The texts of the queue page, the up-next card and the queue button on the book page. */
object QueueText {
    /** Heading of the up-next card. */
    fun head(u: UpNext, t: TextSource): String = t.text(if (u.fromQueue) "queue_head" else "queue_head_series")

    /** The up-next card in one line. */
    fun mini(u: UpNext, t: TextSource): String = t.text("queue_mini", u.title)

    /** The line under a queued book: its authors, and how much was heard once started. */
    fun line(row: QueueRow, t: TextSource): String {
        // A book with no authors still gets a line, using the unknown-author text.
        val authors = row.authors.joinToString(", ").ifEmpty { t.text("library_unknown_author") }
        // Progress appears only once playback has begun; percentOf clamps and truncates, so 0.426
        // shows as 42.
        return if (row.fraction <= 0f) authors else authors + " · " + t.text("queue_started", percentOf(row.fraction))
    }

    /** The series book that follows the queue: "Series · 3". */
    fun then(book: BookEntity): String = listOfNotNull(book.series ?: book.title, book.sequence).joinToString(" · ")

    /**
     * The number of queued books, with the plural picked by that same count.
     */
    fun summary(view: QueueView, t: TextSource): String =
        if (view.rows.isEmpty()) t.text("queue_empty") else t.plural("queue_summary", view.rows.size, view.rows.size)

    /** What the queue button on the book page says and asks. */
    data class Ask(val label: String, val title: String, val text: String, val ok: String)

    /**
     * A queued book ([place] not null) is removed at once, without a question; another is added
     * after asking, the question saying how many books wait before it, or that it plays next.
     */
    fun ask(title: String, place: Int?, waiting: Int, playing: Boolean, t: TextSource): Ask = when {
        // An empty title, text and button mean that removal asks nothing.
        place != null -> Ask(t.text("queue_remove"), "", "", "")
        else -> Ask(
            t.text("queue_add"),
            t.text("queue_add_title"),
            when {
                // Books waiting ahead take precedence over whether something is playing: with 2
                // waiting, the plural form gets the title and 2.
                waiting > 0 -> t.plural("queue_add_text", waiting, title, waiting)
                // Nothing waits but a book plays, so the new book comes right after it; with
                // nothing playing, it comes first.
                playing -> t.text("queue_add_text_now", title)
                else -> t.text("queue_add_text_first", title)
            },
            t.text("queue_add_ok"),
        )
    }

    /** A queued book's place, counted from 1. */
    fun place(place: Int, t: TextSource): String = t.text("queue_place", place)
}
