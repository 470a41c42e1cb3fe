/*
 * Carries text fields, a source list and a star count; each has a default, so absent keys decode
 * to empty values or zero.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class EditDto(
    val title: String = "",
    val authors: String = "",
    val narrators: String = "",
    val series: String = "",
    val sequence: String = "",
    val year: String = "",
    val sources: List<String> = emptyList(),
    val stars: Int = 0,
)
