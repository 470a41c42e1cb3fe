/*
 * Bundles two strings, a flag, an optional remote name and LibraryChoiceDto rows for kotlinx
 * serialization.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class LibrariesDto(
    val arrow: Boolean,
    val look: String,
    val remoteName: String?,
    val active: String,
    val rows: List<LibraryChoiceDto>,
)
