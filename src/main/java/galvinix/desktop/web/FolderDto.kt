/*
 * Serializable record pairing one folder's name with its path, both plain strings.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class FolderDto(
	val name: String,
	val path: String
)
