/*
 * Checks how cover addresses are normalized and cut down to a source host, and how the cover queue
 * picks the images still pending and sums progress.
 */
package galvinix.app.covers

import kotlin.test.Test
import kotlin.test.assertEquals

class CoverRulesTest {
    @Test
    fun `only http addresses with a host and no user part are fetched, told in one form`() {
        // Scheme and host are lowercased, and surrounding spaces and the fragment are dropped,
        // while port, path and query stay.
        assertEquals("https://covers.example.org:8443/b/1.jpg?s=L", CoverUrl.normalize("  HTTPS://Covers.Example.ORG:8443/b/1.jpg?s=L#top "))
        assertEquals(listOf(null, null, null, null), listOf("ftp://x.org/a.jpg", "https://user:pw@x.org/a.jpg", "/a.jpg", "http://bad host/").map(CoverUrl::normalize))
        assertEquals("example.org", CoverUrl.source("https://www.Example.org/a.jpg"))
    }

    @Test
    fun `the page shows the images still to fetch of running jobs, and how far they all are`() {
        val a = CoverPolicy.Image("https://x.org/a.jpg", "Open Library")
        val b = CoverPolicy.Image("https://x.org/b.jpg", null)
        val c = CoverPolicy.Image("https://x.org/c.jpg", "x.org")
        val jobs = listOf(
            WorkSnapshot(true, listOf(a, b, c).map(CoverQueue::imageTag).toSet(), 1),
            WorkSnapshot(false, setOf(CoverQueue.imageTag(a)), 0),
        )
        assertEquals(listOf(b), CoverQueue.pending(jobs, setOf(c.url)))
        // Progress is (done, total) summed over every job, running or not: 1 + 0 done of 3 + 1
        // tags gives 1 to 4.
        assertEquals(1 to 4, CoverQueue.progress(jobs))
        assertEquals(null, CoverQueue.progress(emptyList()))
    }
}
