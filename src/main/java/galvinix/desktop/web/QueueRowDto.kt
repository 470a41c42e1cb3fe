/*
 * Carries one queue row as a kotlinx-serializable value; only cover may be null.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class QueueRowDto(
    val key: String,
    val title: String,
    val line: String,
    val cover: String?,
)
