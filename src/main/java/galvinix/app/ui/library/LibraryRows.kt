/*
 * Builds the library list in two steps. First, of joins each book with its progress, read mark,
 * notes and ratings by book key into a LibraryRow. Then sections filters those rows by the search
 * and orders them into sections for the chosen view. All the comparators share one root-locale
 * Collator, so the order does not depend on the user's language.
 */
package galvinix.app.ui.library

import galvinix.app.data.BookEntity
import galvinix.app.data.OwnRatingEntity
import galvinix.app.data.ProgressEntity
import galvinix.app.data.RatingEntity
import galvinix.app.data.ReadMarkEntity
import galvinix.app.notes.BookNote
import galvinix.app.ui.TextSource
import galvinix.app.ui.folded
import java.text.Collator
import java.util.Locale

/** Builds the library list: one row per book, then the sections that the view and the search make of them. */
object LibraryRows {
    /** One section of the list: recent books, all books, or one author's. */
    data class Section(val key: String, val kind: SectionKind, val label: String?, val rows: List<LibraryRow>)

    private val collator: Collator = Collator.getInstance(Locale.ROOT)

    /** Rows by title as people sort them, the same whatever the user's language. */
    val byTitle: Comparator<LibraryRow> = compareBy(collator) { r: LibraryRow -> r.book.title }.thenBy { it.book.bookKey }

    /** Books of one series in their order, the rest by title after them. */
    private val bySeries: Comparator<LibraryRow> =
        compareBy<LibraryRow, String?>(nullsLast(collator)) { it.book.series }
            .thenBy(nullsLast()) { it.book.sequence?.toDoubleOrNull() }
            .then(byTitle)

    /** One row per book, joined by book key with its progress, read mark, notes and ratings. */
    fun of(
        books: List<BookEntity>,
        progress: List<ProgressEntity>,
        readMarks: List<ReadMarkEntity>,
        ratings: List<RatingEntity>,
        ownRatings: List<OwnRatingEntity>,
        notesByKey: Map<String, List<BookNote>>,
    ): List<LibraryRow> {
        // When a book key repeats, associateBy and associate keep the last entry, so each book
        // gets one progress, one rating and one star count.
        val progressByKey = progress.associateBy { it.bookKey }
        val read = readMarks.map { it.bookKey }.toSet()
        val ratingByKey = ratings.associateBy { it.bookKey }
        val starsByKey = ownRatings.associate { it.bookKey to it.stars }
        return books.map { b ->
            val key = b.bookKey
            // A book without data still gets a row, with null progress, no read mark, no notes and
            // no ratings.
            LibraryRow(b, progressByKey[key], key in read, notesByKey[key].orEmpty(), ratingByKey[key], starsByKey[key])
        }
    }

    /**
     * The sections for [view]. A search keeps the books whose title, subtitle, authors, narrators,
     * series or notes hold [query], whatever the case and accents. Without a search, the
     * [recentShown] books played last and not finished come first, in a section that is empty
     * while [recentCollapsed]. [descending] turns the view's order round.
     */
    fun sections(
        all: List<LibraryRow>,
        query: String,
        view: LibraryView,
        descending: Boolean,
        recentShown: Int,
        recentCollapsed: Boolean,
        notesByKey: Map<String, List<BookNote>>,
        t: TextSource,
    ): List<Section> {
        val q = folded(query.trim())
        // The query and every field both go through folded, so they are compared in the same form.
        val rows = if (q.isEmpty()) all else all.filter { r -> matches(r.book, notesByKey[r.book.bookKey].orEmpty(), q) }
        // A search hides the recent section entirely, and so does a recentShown of 0 or less.
        val recent = if (q.isNotEmpty() || recentShown <= 0) null else {
            // Started means not marked read, not finished and past position 0.
            val started = rows.filter { r -> !r.read && r.progress.let { it != null && !it.finished && it.positionMs > 0 } }
            // A book with no last-played time falls back to its progress update time. When no book
            // is started the section is left out; while collapsed it stays, with no rows.
            started.sortedByDescending { it.progress!!.lastPlayedAt ?: it.progress.updatedAt }.take(recentShown)
                .takeIf { it.isNotEmpty() }
                ?.let { Section("recent", SectionKind.RECENT, null, if (recentCollapsed) emptyList() else it) }
        }
        // asReversed gives a reversed view without copying; the recent section is never turned.
        fun <T> turned(list: List<T>) = if (descending) list.asReversed() else list
        val body = when (view) {
            LibraryView.TITLE -> listOf(Section("all", SectionKind.ALL, null, turned(rows.sortedWith(byTitle))))
            LibraryView.ADDED -> listOf(Section("all", SectionKind.ALL, null, turned(rows.sortedWith(compareBy<LibraryRow> { it.book.addedAt }.then(byTitle)))))
            // Each book goes under its first author only, and descending turns the order of the
            // authors. Inside a section, books of a series come first in numeric sequence, so 2
            // precedes 10; books without a series follow. Books with no author always come last,
            // under the key author:.
            LibraryView.AUTHOR -> {
                val (known, unknown) = rows.partition { it.book.authorList.isNotEmpty() }
                val authors = known.groupBy { it.book.authorList.first() }.toSortedMap(collator)
                    .map { (name, books) -> Section("author:$name", SectionKind.AUTHOR, name, books.sortedWith(bySeries)) }
                turned(authors) + listOfNotNull(unknown.takeIf { it.isNotEmpty() }?.let { Section("author:", SectionKind.UNKNOWN_AUTHOR, null, it.sortedWith(bySeries)) })
            }
        }
        return listOfNotNull(recent) + body
    }

    /**
     * Null fields, such as a missing subtitle, are skipped.
     */
    private fun matches(b: BookEntity, notes: List<BookNote>, q: String): Boolean =
        (listOf(b.title, b.subtitle, b.series, b.narrators) + b.authorList + notes.flatMap { listOf(it.title, it.text) })
            .any { it != null && q in folded(it) }
}
