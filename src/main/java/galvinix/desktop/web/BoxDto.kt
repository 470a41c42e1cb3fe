/*
 * Serializable record that carries a box's id, title and sub text as JSON.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class BoxDto(
    val id: String,
    val title: String,
    val sub: String,
)
