/*
 * Serializable payload carrying an optional status, done and total counts, and tiles.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON that omits any key.
 */
@Serializable data class CoversDto(
    val status: String? = null,
    val done: Int = 0,
    val total: Int = 0,
    val tiles: List<TileDto> = emptyList(),
)
