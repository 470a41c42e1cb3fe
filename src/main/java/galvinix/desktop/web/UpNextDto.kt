/*
 * Serializable record of five strings, cover possibly null, plus a float fraction.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class UpNextDto(
    val head: String,
    val title: String,
    val authors: String,
    val cover: String?,
    val fraction: Float,
    val mini: String,
)
