/*
 * Serializable listing of FolderDto entries; path and parent may be null.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class FolderListDto(
	val path: String?,
	val up: Boolean,
	val parent: String?,
	val folders: List<FolderDto>
)
