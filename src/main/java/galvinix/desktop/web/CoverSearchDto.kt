/*
 * Serializable payload pairing a search id with its cover hits.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable data class CoverSearchDto(val id: String, val hits: List<CoverHitDto>)
