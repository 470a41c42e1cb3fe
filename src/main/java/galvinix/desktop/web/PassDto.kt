/*
 * Serializable progress snapshot; every field has a default, so an empty object decodes as not
 * running with zero counts.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class PassDto(
    val running: Boolean = false,
    val line: String? = null,
    val error: Boolean = false,
    val warning: String? = null,
    val done: Int = 0,
    val total: Int = 0,
    val result: String? = null,
    val ended: Int = 0,
)
