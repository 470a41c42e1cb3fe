/*
 * Holds one string label with its string value, serializable through kotlinx.serialization.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class DetailDto(val label: String, val value: String)
