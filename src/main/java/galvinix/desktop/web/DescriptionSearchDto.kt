/*
 * Pairs a string id with a list of hits, serializable through kotlinx.serialization.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class DescriptionSearchDto(val id: String, val hits: List<DescriptionHitDto>)
