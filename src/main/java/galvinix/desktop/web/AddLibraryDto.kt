/*
 * Serializable payload of an address and a code; either field may be omitted when decoding.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class AddLibraryDto(val address: String = "", val code: String = "")
