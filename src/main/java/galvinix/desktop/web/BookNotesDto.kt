package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Wire payload for a book's notes editor.
 *
 * @property heading caption for the notes block.
 * @property cards the note cards to show.
 * @property book the book the notes belong to.
 * @property saveWaitMs save delay in milliseconds.
 * @property undoMs undo window in milliseconds.
 * @property undoBurstMs undo burst window in milliseconds.
 * @property undoSteps number of undo steps.
 */
@Serializable
data class BookNotesDto(
    val heading: String,
    val cards: List<NoteCardDto>,
    val book: NoteBookDto,
    val saveWaitMs: Long = 3000,
    val undoMs: Long = 8000,
    val undoBurstMs: Long = 1000,
    val undoSteps: Int = 100,
)
