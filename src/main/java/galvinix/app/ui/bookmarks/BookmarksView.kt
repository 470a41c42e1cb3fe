/*
 * Builds the whole bookmarks page from all stored marks. of joins the marks to the listed books
 * and turns each book's marks into rows through BookmarkView.rowsOf. It then filters the rows by
 * the search and groups the rest by book or by calendar day. The count and the empty text both
 * come from the rows left after the search, so a search that hides every mark shows the no-match
 * text.
 */
package galvinix.app.ui.bookmarks

import galvinix.app.data.BookWithFiles
import galvinix.app.data.BookmarkEntity
import galvinix.app.ui.TextSource
import galvinix.app.ui.folded
import java.text.Collator
import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * The bookmarks page: how many there are, a text when none are listed, and the bookmarks in
 * groups, by book or by day.
 */
@Serializable
data class BookmarksView(val count: String, val empty: String?, val groups: List<Group>) {
    /** The bookmarks of one book, or of one day. */
    @Serializable
    data class Group(val key: String, val title: String, val sub: String?, val rows: List<BookmarkRowView>)

    companion object {
        /**
         * The page for the [bookmarks] of the [books] listed; marks of other books are left out.
         * A search keeps the marks whose note, chapter or book title holds [query]. Groups are
         * books by title, or days newest first with [bookmarksByDate].
         */
        fun of(
            bookmarks: List<BookmarkEntity>,
            books: List<BookWithFiles>,
            query: String,
            bookmarksByDate: Boolean,
            devices: Map<String, String>,
            t: TextSource,
            locale: Locale,
        ): BookmarksView {
            val q = folded(query.trim())
            val byKey = books.associateBy { it.book.bookKey }
            // Marks are split by book first; a key with no book in books gives null and drops out,
            // so those marks never count.
            val found = bookmarks.groupBy { it.bookKey }.mapNotNull { (key, marks) ->
                val book = byKey[key] ?: return@mapNotNull null
                // The book title is tested for every row, so a match on the title keeps every mark
                // of that book.
                val rows = BookmarkView.rowsOf(book, marks, devices, t, locale).filter { r ->
                    q.isEmpty() || listOfNotNull(r.note, r.chapter, book.book.title).any { q in folded(it) }
                }
                book to rows
            }
            val shown = found.sumOf { it.second.size }
            val groups = if (bookmarksByDate) {
                // Newest first; each row names its book, as a day mixes books.
                val at = bookmarks.associate { it.id to it.at }
                val zone = ZoneId.systemDefault()
                val days = DateFormat.getDateInstance(DateFormat.FULL, locale)
                // groupBy keeps the order in which keys first appear, so after the descending sort
                // both the days and the rows inside each day come out newest first. The key is the
                // day's ISO text, and the title is the full date of the day's newest mark.
                found.flatMap { (book, rows) -> rows.map { it.copy(line = book.book.title + " · " + it.line) } }
                    .sortedByDescending { at.getValue(it.id) }
                    .groupBy { Instant.ofEpochMilli(at.getValue(it.id)).atZone(zone).toLocalDate() }
                    .map { (day, rows) -> Group(day.toString(), days.format(Date(at.getValue(rows.first().id))), null, rows) }
            } else {
                val titles = Collator.getInstance(locale)
                // Books whose rows were all filtered out get no group; here titles sort by the
                // user's locale.
                found.filter { it.second.isNotEmpty() }.sortedWith(compareBy(titles) { it.first.book.title }).map { (book, rows) ->
                    Group(book.book.bookKey, book.book.title, book.book.authorList.joinToString(", ").ifEmpty { null }, rows)
                }
            }
            val empty = when {
                shown > 0 -> null
                q.isEmpty() -> t.text("bookmarks_empty")
                else -> t.text("bookmarks_no_match")
            }
            // shown is passed twice: once to pick the plural form and once as the number in the
            // text.
            return BookmarksView(t.plural("bookmarks_count", shown, shown), empty, groups)
        }
    }
}
