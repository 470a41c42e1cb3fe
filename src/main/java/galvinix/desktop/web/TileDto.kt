/*
 * Serializable data class holding one tile's fields; only id and label lack defaults.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * When decoding, fields that are absent take their defaults, but a missing id or label makes
 * decoding fail.
 */
@Serializable
data class TileDto(
    val id: String,
    val label: String,
    val detail: String? = null,
    val image: String? = null,
    val selected: Boolean = false,
    val pending: Boolean = false,
    val canDelete: Boolean = false,
    val kind: String? = null,
    val ref: String? = null,
    val coverId: Long? = null,
)
