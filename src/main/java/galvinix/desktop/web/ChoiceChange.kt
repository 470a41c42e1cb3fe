/*
 * Serializable choice change whose fields both default, so input omitting either key still
 * decodes.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class ChoiceChange(
    val kind: String = "",
    val ref: String? = null,
)
