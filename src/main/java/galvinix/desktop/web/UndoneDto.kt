/*
 * Wraps a single toast string in an immutable value that kotlinx serialization can encode and
 * decode.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
internal data class UndoneDto(
    val toast: String,
)
