/*
 * Serializable payload with one optional note, which is null when absent from input.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class NoteChange(val note: String? = null)
