/*
 * Serializable value and label pair; hint may be absent and then decodes as null.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class ChoiceDto(
    val value: String,
    val label: String,
    val hint: String? = null,
)
