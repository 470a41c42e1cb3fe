/*
 * Holds one description hit as kotlinx-serializable data: an index and three strings.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class DescriptionHitDto(
    val index: Int,
    val head: String,
    val detail: String,
    val text: String,
)
