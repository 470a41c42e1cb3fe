/*
 * Serializable record carrying a single required name.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class AddedDto(val name: String)
