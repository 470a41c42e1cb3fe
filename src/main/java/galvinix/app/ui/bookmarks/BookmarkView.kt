/*
 * Builds the rows of the bookmarks list for one book. rowsOf sorts the marks by place, places each
 * one in a chapter through ChapterList, and formats its clock time, the time it was set and its
 * device into a BookmarkRowView.
 */
package galvinix.app.ui.bookmarks

import galvinix.app.data.BookWithFiles
import galvinix.app.data.BookmarkEntity
import galvinix.app.data.ChapterList
import galvinix.app.ui.TextSource
import galvinix.app.ui.formatTime
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * One bookmark as the page lists it: its place as a clock text ([time]), the chapter it falls in,
 * its note, and a [line] saying when it was set and on which device.
 */
@Serializable
data class BookmarkRowView(
    val id: Long,
    val bookKey: String,
    val positionMs: Long,
    val time: String,
    val chapter: String?,
    val note: String?,
    val line: String,
)

/** Turns a book's bookmarks into rows. */
object BookmarkView {
    /** The [bookmarks] of [book] in the order of their places; [devices] names the devices by id. */
    fun rowsOf(
        book: BookWithFiles,
        bookmarks: List<BookmarkEntity>,
        devices: Map<String, String>,
        t: TextSource,
        locale: Locale,
    ): List<BookmarkRowView> {
        // The chapter list is built once per call, so every mark of the book is placed against the
        // same list.
        val chapters = ChapterList.of(book)
        val dates = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale)
        // Marks at the same position keep a fixed order by id.
        return bookmarks.sortedWith(compareBy({ it.positionMs }, { it.id })).map { b ->
            val chapter = chapters.getOrNull(ChapterList.indexAt(chapters, b.positionMs))?.title
            // A device id that devices does not hold drops the device part, which leaves only the
            // date.
            val line = listOfNotNull(dates.format(Date(b.at)), devices[b.deviceId]).joinToString(" · ")
            // A note of only spaces shows as no note.
            BookmarkRowView(b.id, b.bookKey, b.positionMs, formatTime(b.positionMs), chapter, b.note?.takeIf { it.isNotBlank() }, line)
        }
    }
}
