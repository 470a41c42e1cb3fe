/*
 * Checks that a rating lookup ends in one of three outcomes depending on the HTTP answer, and that
 * only an empty answer is stored. A temporary database backs a LibraryRepository. A stub Http
 * answers every request with one fixed status and body. RatingSearch.rate runs against a stored
 * book, and RatingPolicy.lacks then decides whether the stored rating still covers that book.
 */
package galvinix.app.ratings

import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.LibraryRepository
import galvinix.core.discover.Http
import galvinix.core.discover.HttpResponse
import galvinix.core.discover.SearchPolicy
import galvinix.desktop.data.DesktopDatabase
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class RatingSearchTest {
    @TempDir
    lateinit var dir: Path

    private val db by lazy { DesktopDatabase.open(dir.resolve("library.db")) }
    private val repo by lazy { LibraryRepository(db.library()) }

    @AfterTest
    fun close() = db.close()

    /**
     * Every GET and POST gets the same status and body whatever the URL or headers, so each call
     * to rate is steered only by these two values.
     */
    private fun answering(status: Int, body: String = "") = object : Http {
        override fun get(url: String, headers: Map<String, String>) = HttpResponse(status, body)
        override fun post(url: String, headers: Map<String, String>, body: String) = HttpResponse(status, body)
    }

    @Test
    fun `a refusal, silence and an empty answer end apart, and only the empty answer is stored, until the book is another`() = runBlocking {
        val root = repo.addRoot("file:/lib", "lib")
        val book = BookEntity("k", root, "k", "folder", "Night Train", authors = "Jane Roe", identified = true)
        repo.upsertScan(root, listOf(BookWithFiles(book, emptyList())))
        val policy = SearchPolicy("US")
        // A 503 answer ends as UNAVAILABLE, and a 599 answer ends as NO_ANSWER.
        assertEquals(RatingSearch.Outcome.UNAVAILABLE, RatingSearch.rate(repo, answering(503), policy, "k"))
        assertEquals(RatingSearch.Outcome.NO_ANSWER, RatingSearch.rate(repo, answering(599), policy, "k"))
        // Neither failure writes a rating row.
        assertNull(repo.rating("k").first())
        // A 200 answer with an empty docs list ends as NONE and stores a row with no average, a
        // count of 0 and the source "Open Library".
        assertEquals(RatingSearch.Outcome.NONE, RatingSearch.rate(repo, answering(200, """{"docs": []}"""), policy, "k"))
        val none = repo.rating("k").first()!!
        assertEquals(listOf(null, 0, "Open Library"), listOf(none.average, none.count, none.source))
        // The stored empty result covers the unchanged book, but a new title makes the book lack a
        // rating again.
        assertEquals(false, RatingPolicy.lacks(book, none))
        assertEquals(true, RatingPolicy.lacks(book.copy(title = "Day Boat"), none))
    }
}
