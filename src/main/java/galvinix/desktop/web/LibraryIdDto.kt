/*
 * Serializable wrapper for one id string; input without an id field decodes to the declared
 * default.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class LibraryIdDto(val id: String = "")
