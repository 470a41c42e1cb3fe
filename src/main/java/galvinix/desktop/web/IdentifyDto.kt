/*
 * Defines a kotlinx-serializable data class holding flags, optional strings and a list of
 * ActionDto values.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts absent fields.
 */
@Serializable
data class IdentifyDto(
    val open: Boolean = false, val hint: String? = null,
    val confirmed: String? = null,
    val candidates: String? = null,
    val actions: List<ActionDto> = emptyList(),
    val running: Boolean = false,
    val line: String? = null, val lineError: Boolean = false,
    val choose: Boolean = false,
)
