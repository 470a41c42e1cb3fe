/*
 * Serializable sharing preferences; every field has a default, so missing keys decode to false or
 * empty.
 */
package galvinix.desktop.share

import kotlinx.serialization.Serializable

@Serializable
data class SharePrefs(
    val enabled: Boolean = false,
    val searching: Boolean = false,
    val name: String = "",
    val libraryId: String = "",
    val lastLibrary: String = "",
)
