/*
 * Checks DescriptionResolver, which picks the description shown for a book from file tags,
 * downloaded and custom rows and a saved choice; the helper turns a choice kind and reference into
 * a choice and returns only the text.
 */
package galvinix.app.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DescriptionResolverTest {
    private val german = DescriptionEntity(1, "k", "downloaded", "Deutsch", "Source", "de", addedAt = 1)
    private val english = DescriptionEntity(2, "k", "downloaded", "English", "Source", "en", addedAt = 2)
    private val custom = DescriptionEntity(3, "k", "custom", "Mine", addedAt = 3)
    private val rows = listOf(german, english, custom)

    private fun text(files: String?, language: String?, rows: List<DescriptionEntity>, kind: String?, ref: String? = null) =
        DescriptionResolver.resolve(files, language, rows, kind?.let { DescriptionChoiceEntity("k", it, ref) })?.text

    @Test
    fun `a choice wins while it resolves`() {
        // A "none" choice shows nothing, even when tag text is present.
        assertNull(text("Tags", "de", rows, "none"))
        assertEquals(DescriptionResolver.Shown("Tags", "", "files", null, null), DescriptionResolver.resolve("Tags", "de", rows, DescriptionChoiceEntity("k", "files")))
        // The reference is the row's id as text, so "1" picks the German row.
        assertEquals(DescriptionResolver.Shown("Deutsch", "Source", "downloaded", "de", "1"), DescriptionResolver.resolve("Tags", "de", rows, DescriptionChoiceEntity("k", "downloaded", "1")))
        assertEquals("Mine", text(null, null, rows, "custom", "3"))
    }

    @Test
    fun `without a choice, or with one that is gone, custom then files then the book's language then the newest`() {
        assertEquals("Mine", text("Tags", "de", rows, "downloaded", "9"))
        assertEquals("Tags", text("Tags", "de", rows - custom, "custom", "3"))
        // Blank tag text counts as none, and the book's language matches the row's language
        // ignoring case.
        assertEquals("Deutsch", text(" ", "DE", rows - custom, null))
        // No row is in French, so the newest by addedAt, English, wins.
        assertEquals("English", text(null, "fr", rows - custom, "files"))
        assertNull(text(null, null, emptyList(), null))
    }
}
