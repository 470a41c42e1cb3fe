/*
 * Serializable value pairing an optional note with its saved line text.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class SavedNoteDto(
    val note: NoteDto?,
    val savedLine: String,
)
