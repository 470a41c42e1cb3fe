/*
 * Checks Thumbs and Searches. A remote cover URL is offered as a path under /api/thumb, the same
 * path for a host that differs only in case, while a file: URL gets none. The image is fetched on
 * the first get and then served without fetching again. A kept search is found by its key until
 * twenty more have been kept.
 */
package galvinix.desktop.web

import galvinix.app.covers.CoverFetcher
import galvinix.app.covers.Fetched
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ThumbsTest {
    @Test
    fun `a thumbnail is offered by the page's own address and fetched once, and a search is named until it is one of too many`() {
        val fetched = mutableListOf<String>()
        val fetcher = object : CoverFetcher {
            override fun fetch(url: String) = Fetched(byteArrayOf(1), "image/png").also { fetched += url }
        }
        val thumbs = Thumbs { fetcher }
        val path = thumbs.offer("https://X.org/a.jpg")!!
        // The second offer, whose host differs only in case, gets the same path as the first.
        assertEquals(path, thumbs.offer("https://x.org/a.jpg"))
        assertNull(thumbs.offer("file:/a.jpg"))
        val id = path.substringAfter("/api/thumb?id=")
        // The first get fetches the image; the second is answered without another fetch, as the
        // single entry in fetched shows.
        thumbs.get(id)
        assertEquals("image/png", thumbs.get(id)?.contentType)
        assertEquals(listOf("https://x.org/a.jpg"), fetched)
        // An id that was never offered gives null and fetches nothing.
        assertNull(thumbs.get("0123456789abcdef"))

        val searches = Searches<Int>()
        val first = searches.keep(listOf(1))
        assertEquals(listOf(1), searches.get(first))
        repeat(20) { searches.keep(emptyList()) }
        assertNull(searches.get(first))
    }
}
