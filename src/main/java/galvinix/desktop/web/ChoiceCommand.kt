/*
 * Serializable command: take is required, while folder may be absent and then decodes as null.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class ChoiceCommand(
    val take: Boolean,
    val folder: String? = null,
)
