/*
 * Serializable record of one note: its text and title, its book's key, title and authors,
 * timestamps and device id.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Only uid and bookKey have no defaults, so decoding requires them.
 */
@Serializable
data class NoteDto(
    val uid: String,
    val bookKey: String,
    val bookTitle: String = "",
    val bookAuthors: String = "",
    val title: String = "",
    val text: String = "",
    val createdAt: Long = 0,
    val changedAt: Long = 0,
    val deviceId: String = "",
)
