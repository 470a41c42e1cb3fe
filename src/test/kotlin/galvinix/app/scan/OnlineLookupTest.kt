/*
 * Tests online identification during detection with a fake search. The fake records every URL it
 * is asked and answers according to a switch. The snapshot holds two books: one whose folder names
 * both author and title, and one whose title is only similar and whose artist tag differs. The
 * detect helper feeds in an earlier Discovery as known, and its fresh flag turns on both
 * interactive and thorough. The test runs a first scan, then repeats it offline with the saved
 * discovery to check what is reused and what is asked again.
 */
package galvinix.app.scan

import galvinix.core.discover.Http
import galvinix.core.discover.HttpResponse
import galvinix.core.discover.SearchPolicy
import galvinix.core.model.FileKind
import galvinix.core.model.Snapshot
import kotlin.test.Test
import kotlin.test.assertEquals

class OnlineLookupTest {
    /**
     * Each GET URL in request order, so the assertions can count requests.
     */
    private val asked = mutableListOf<String>()
    /**
     * When false, every GET fails with status 599, as if there were no connection.
     */
    private var answers = true

    /** Open Library's search, answering one work for "Night Train" by Jane Roe, or nobody at all. */
    private val http = object : Http {
        override fun get(url: String, headers: Map<String, String>): HttpResponse {
            asked += url
            if (!answers) return HttpResponse(599, "ConnectException")
            // The query for "Night Train Home" also contains "title=Night+Train", so both books
            // are answered with the same work.
            val docs = if ("title=Night+Train" in url) """{"key": "/works/OL1W", "title": "Night Train", "author_name": ["Jane Roe"], "first_publish_year": 1999}""" else ""
            return HttpResponse(200, """{"docs": [$docs]}""")
        }

        // Every POST fails with status 599 and an empty body.
        override fun post(url: String, headers: Map<String, String>, body: String) = HttpResponse(599, "")
    }

    private val snapshot = Snapshot(listOf(
        Snapshot.Entry("Jane Roe - Night Train/01.mp3", FileKind.AUDIO, 1, audio = Snapshot.AudioInfo(60.0)),
        Snapshot.Entry("Night Train Home/01.mp3", FileKind.AUDIO, 2, audio = Snapshot.AudioInfo(60.0, mapOf("artist" to "Ann Other"))),
    ))

    private fun detect(known: Discovery = Discovery(), fresh: Boolean = false) =
        DetectionWiring.service(http, null, SearchPolicy("US"), known = known, interactive = fresh, thorough = fresh).detect(snapshot) { _, _, _ -> }

    @Test
    fun `a book whose title and author match is identified, a lesser match only offered, and answers are kept for the next scan`() {
        val result = detect()
        val (sure, other) = result.books
        // Title and author both match, so the book is HIGH, identified, and takes 1999 from
        // first_publish_year.
        assertEquals(listOf(true, "HIGH", "1999", "title and author"), listOf(sure.identified, sure.confidence, sure.year, sure.candidates.single().reason))
        // The artist "Ann Other" does not match "Jane Roe", so this book stays unidentified and
        // LOW and keeps its folder title.
        assertEquals(listOf(false, "LOW", "Night Train Home"), listOf(other.identified, other.confidence, other.title))
        assertEquals(listOf("similar title"), other.candidates.map { it.reason })
        // One search per book.
        assertEquals(2, asked.size)

        // Offline, the next scan keeps what was found; unasked when the search is the same, asked again by a user.
        answers = false
        // Offline, with the earlier discovery, the candidates are unchanged and no request is
        // made.
        assertEquals(result.books.map { it.candidates }, detect(result.discovery).books.map { it.candidates })
        assertEquals(2, asked.size)
        // Fresh asks again: two more requests, both failing, yet the kept candidates survive.
        assertEquals(result.books.map { it.candidates }, detect(result.discovery, fresh = true).books.map { it.candidates })
        assertEquals(4, asked.size)
    }
}
