/*
 * Serializable chapter record pairing a millisecond start with display-ready start and length
 * strings.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class ChapterDto(
    val index: Int,
    val title: String,
    val startMs: Long,
    val start: String,
    val length: String,
)
