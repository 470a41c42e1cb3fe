package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Input without bookTitle still decodes, and the title falls back to empty.
 */
@Serializable
data class AllNotesRowDto(
    val card: NoteCardDto,
    val bookKey: String,
    val book: String,
    val noBook: Boolean,
    /** Title of the book; empty when not given. */
    val bookTitle: String = "",
)
