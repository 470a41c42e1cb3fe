package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Every field lacks a default, so decoding fails if one is absent.
 */
@Serializable
data class NoteCardDto(
    val uid: String,
    val title: String,
    /** True when [title] is a placeholder, not a real title. */
    val untitled: Boolean,
    val date: String,
    val preview: String,
)
