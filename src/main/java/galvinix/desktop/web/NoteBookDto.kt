/*
 * Carries a text line, two flags and optional strings as a serializable value.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input that omits place, since it has a default.
 */
@Serializable
data class NoteBookDto(
    val line: String,
    val available: Boolean,
    val opens: Boolean,
    val cover: String?,
    val library: String?,
    val place: String = "",
)
