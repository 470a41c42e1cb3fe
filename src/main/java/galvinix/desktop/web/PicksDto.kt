/*
 * Serializable search text and integer picks; missing fields decode as empty.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class PicksDto(
    val search: String = "",
    val picks: List<Int> = emptyList(),
)
