/*
 * Serializable value of five integer fields named row, title, arrow, fixed and icon.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class TopRowSpaceDto(
    val row: Int,
    val title: Int,
    val arrow: Int,
    val fixed: Int,
    val icon: Int,
)
