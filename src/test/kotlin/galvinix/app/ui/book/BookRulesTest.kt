/*
 * Checks the book page's view rules. IdentifyView and IdentifyState decide what the identify panel
 * offers and how a run ended. CoverOption and DescriptionOption list the choices and pick the one
 * shown, with or without a saved choice. BookDetails names where a book's details came from.
 */
package galvinix.app.ui.book

import galvinix.app.data.BookEntity
import galvinix.app.data.CoverChoiceEntity
import galvinix.app.data.CoverEntity
import galvinix.app.data.DescriptionEntity
import galvinix.app.data.DescriptionResolver
import galvinix.app.data.FolderImage
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class BookRulesTest {
    /**
     * The shared book has MEDIUM confidence, and each case copies it with a different candidates,
     * images, cover or confidence value.
     */
    private val book = BookEntity("k", 1, "k", "folder", "Night Train", identified = true, confidence = "MEDIUM")

    @Test
    fun `an uncertain book offers its check, and the run asked about tells how identifying ended`() {
        val view = IdentifyView.of(book.copy(candidatesJson = """[{"title": "Night Train"}]"""), null)
        // One candidate at MEDIUM confidence opens the panel with its hint. HIGH confidence keeps
        // it closed.
        assertEquals(listOf(true, true, 1), listOf(view.open, view.hint, view.candidates))
        assertEquals(listOf(IdentifyView.Action.CHOOSE, IdentifyView.Action.ACCEPT, IdentifyView.Action.IDENTIFY, IdentifyView.Action.EDIT), view.actions)
        assertEquals(false, IdentifyView.of(book.copy(confidence = "HIGH"), null).open)

        val runs = listOf(
            IdentifyRun("1", IdentifyRun.Phase.FAILED, "offline"),
            IdentifyRun("2", IdentifyRun.Phase.SUCCEEDED, status = "found", candidates = 3),
            IdentifyRun("3", IdentifyRun.Phase.RUNNING),
        )
        // Naming run "1" reports that run's failure text even though later runs exist.
        assertEquals(IdentifyState.State(true, "offline", null, false), IdentifyState.of(runs, "1"))
        // With no run named, the succeeded run's status and candidate count give the outcome, even
        // though a RUNNING run follows it in the list.
        val last = IdentifyState.of(runs, null)
        assertEquals(IdentifyState.State(true, null, "found" to 3, true), last)
        assertEquals(IdentifyState.Outcome.FOUND, IdentifyState.outcomeKind("found", 3))
        assertEquals(IdentifyState.Outcome.AGREED, IdentifyState.outcomeKind("agreed", 3))
        assertEquals(IdentifyState.Outcome.NONE, IdentifyState.outcomeKind("none", 0))
    }

    @Test
    fun `without a choice the cover and description shown are selected, and a choice wins`() {
        val stored = listOf(
            CoverEntity(1, "k", "embedded", "/c/1.jpg", addedAt = 5),
            CoverEntity(2, "k", "downloaded", "/c/2.jpg", addedAt = 9),
        )
        // The book has one folder image and shows stored cover 2 by its file URI, so without a
        // choice the selection has to be made by matching that URI.
        val shown = book.copy(imagesJson = """[{"relPath": "k/cover.jpg", "uri": "file:/lib/k/cover.jpg"}]""", coverUri = Path.of("/c/2.jpg").toUri().toString())
        val options = CoverOption.options(shown, stored)
        // Folder images come first, then stored covers in stored order, then none, each as a kind
        // and reference pair.
        assertEquals(listOf("folder" to "k/cover.jpg", "cover" to "1", "cover" to "2", "none" to null), options.map { it.choice })
        assertEquals("cover" to "2", CoverOption.selected(options, null)?.choice)
        // A saved folder choice wins over the coverUri and yields the image with both its relative
        // path and URI.
        assertEquals(CoverOption.Folder(FolderImage("k/cover.jpg", "file:/lib/k/cover.jpg")), CoverOption.selected(options, CoverChoiceEntity("k", "folder", "k/cover.jpg")))
        // A book with no images, covers or coverUri falls back to None.
        assertEquals(CoverOption.None, CoverOption.selected(CoverOption.options(book, emptyList()), null))

        val rows = listOf(DescriptionEntity(4, "k", "downloaded", "Old", addedAt = 1), DescriptionEntity(7, "k", "downloaded", "New", addedAt = 2))
        val texts = DescriptionOption.options("From tags", rows)
        // The text from files comes first, then saved rows newest first (row 7, added at 2, before
        // row 4, added at 1), then custom and none. A saved tag carries the row id.
        assertEquals(listOf("files", "saved:7", "saved:4", "custom", "none"), texts.map { it.tag })
        // The shown description is matched by the id in its last field, so saved:4 is picked
        // although row 7 is newer.
        assertEquals("saved:4", DescriptionOption.selected(texts, DescriptionResolver.Shown("Old", "", "downloaded", null, "4"))?.tag)
        assertEquals(DescriptionOption.None, DescriptionOption.selected(texts, null))
    }

    @Test
    fun `the details name the source they were found in, but not the user's own`() {
        // Builds the detail rows for a book whose only candidate has the given source, and returns
        // the value of the source row, or null when there is none.
        fun source(from: String) = BookDetails.rows(book.copy(candidatesJson = """[{"title": "Night Train", "source": "$from"}]"""), emptyList(), null, 0, null)
            .find { it.key == "source" }?.value
        assertEquals("Open Library", source("Open Library"))
        assertEquals(listOf(null, null), listOf(source("custom"), source("accepted")))
    }
}
