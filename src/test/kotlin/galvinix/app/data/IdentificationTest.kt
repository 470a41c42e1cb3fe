/*
 * Checks that Identification.enrich fills only the picked candidate's empty fields, and takes them
 * only from candidates judged to be the same work.
 */
package galvinix.app.data

import galvinix.core.model.Candidate
import kotlin.test.Test
import kotlin.test.assertEquals

class IdentificationTest {
    @Test
    fun `a picked candidate is filled only from the same work, by its title told loosely and an author in common`() {
        val picked = Candidate("The Long Way", authors = listOf("Ann Lee"), year = "2001", source = "a")
        val same = Candidate("the long way!", authors = listOf("Bob Ray", "ann lee"), year = "1999", series = "Ways", imageUrl = "http://x/c.jpg")
        val otherAuthor = Candidate("The Long Way", authors = listOf("Cy Dee"), subtitle = "Wrong")
        val otherTitle = Candidate("The Long Way Home", authors = listOf("Ann Lee"), language = "de")
        // Case and punctuation in titles are ignored, and one shared author, written in any case,
        // is enough.
        val enriched = Identification.enrich(picked, listOf(picked, same, otherAuthor, otherTitle))
        // The picked candidate keeps its own year, and the other author's subtitle and the longer
        // title's language are not taken.
        assertEquals(picked.copy(series = "Ways", imageUrl = "http://x/c.jpg"), enriched)
    }
}
