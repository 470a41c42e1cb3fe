/*
 * Serializable hit record: an index with title, line and thumb strings.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * All four fields lack defaults, so decoding requires each one.
 */
@Serializable
data class CoverHitDto(val index: Int, val title: String, val line: String, val thumb: String)
