/*
 * Serializable container pairing a list of note rows with an undo setting.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * undoMs becomes 8000 when omitted from constructor calls or decoded input.
 */
@Serializable
data class AllNotesDto(
    val rows: List<AllNotesRowDto>,
    val undoMs: Long = 8000,
)
