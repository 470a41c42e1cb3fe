/*
 * Serializable note record; decoding requires bookKey, while uid, title and text fall back to
 * defaults.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class NoteChangeDto(
    val uid: String? = null,
    val bookKey: String,
    val title: String = "",
    val text: String = ""
)
