/*
 * Checks BookmarksView, which groups bookmarks by book or by day, searches them and names each
 * bookmark's chapter. It also checks BookmarkRule, which matches a new position to an existing
 * bookmark. The TextSource returns keys as they are, with the count appended for plurals, so the
 * assertions compare keys.
 */
package galvinix.app.ui.bookmarks

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.BookmarkEntity
import galvinix.app.ui.TextSource
import galvinix.app.ui.player.BookmarkRule
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class BookmarksViewTest {
    private val t = object : TextSource {
        override fun text(key: String, vararg args: Any) = key
        override fun plural(key: String, n: Int, vararg args: Any) = "$key $n"
    }
    /**
     * One day in milliseconds, used to spread the bookmarks over days for the date view.
     */
    private val day = 86_400_000L

    /**
     * Each book's two 60 s files are listed out of order. A position of 61 000 ms must therefore
     * land in 2 Two, which starts at 60 s.
     */
    private fun book(key: String, title: String) = BookWithFiles(
        BookEntity(key, 1, key, "folder", title, durationSec = 120.0),
        listOf(
            AudioFileEntity(key, "2 Two.mp3", "", 2, 0, 60.0, 60.0, mtime = 0),
            AudioFileEntity(key, "1 One.mp3", "", 1, 0, 60.0, 0.0, mtime = 0),
        ),
    )

    private val books = listOf(book("z", "Zadig"), book("c", "Candide"))
    /**
     * Bookmark 4 points at a book key that is not in books, so it is left out of the count, the
     * groups and the search.
     */
    private val marks = listOf(
        BookmarkEntity(1, "z", 70_000, "the garden", at = 3 * day),
        BookmarkEntity(2, "c", 5_000, null, at = 1 * day),
        BookmarkEntity(3, "c", 61_000, null, at = 3 * day + 1000, deviceId = "p"),
        BookmarkEntity(4, "gone", 1_000, "lost", at = 2 * day),
    )

    private fun view(query: String = "", byDate: Boolean = false) =
        BookmarksView.of(marks, books, query, byDate, mapOf("p" to "Phone"), t, Locale.ROOT)

    @Test
    fun bookmarksGroupByBookWithTheirChapters() {
        val v = view()
        assertEquals("bookmarks_count 3", v.count)
        // Books are ordered by title (Candide before Zadig), and rows within a book by position.
        assertEquals(listOf("c" to listOf(2L, 3L), "z" to listOf(1L)), v.groups.map { g -> g.key to g.rows.map { it.id } })
        val row = v.groups[0].rows[1]
        assertEquals(listOf("1:01", "2 Two"), listOf(row.time, row.chapter))
        // Bookmark 3's deviceId p is named Phone through the device map, and that name ends its
        // line.
        assertEquals(true, row.line.endsWith(" · Phone"))
    }

    @Test
    fun byDateNewestDayFirstAndSearch() {
        // Newest day first, and newest first within a day. Bookmark 3, at 1 s into day 3, comes
        // before bookmark 1.
        assertEquals(listOf(listOf(3L, 1L), listOf(2L)), view(byDate = true).groups.map { g -> g.rows.map { it.id } })
        assertEquals(listOf(1L), view("GARDEN").groups.flatMap { g -> g.rows.map { it.id } })
        // The search also reads chapter names, ignoring case: 1 one finds bookmark 2, which is at
        // 5 s in 1 One.
        assertEquals(listOf(2L), view("1 one").groups.flatMap { g -> g.rows.map { it.id } })
        assertEquals("bookmarks_no_match", view("lost").empty)
    }

    @Test
    fun aNewBookmarkMeetsTheNearestWithinTwoSeconds() {
        // 62 500 ms is 1 500 ms from bookmark 3 at 61 000. 63 500 ms is 2 500 ms away, beyond the
        // two seconds, so nothing matches.
        assertEquals(3L, BookmarkRule.samePlace(marks, 62_500) { it.positionMs }?.id)
        assertNull(BookmarkRule.samePlace(marks, 63_500) { it.positionMs })
    }
}
