/*
 * Serializable payload that pairs a source string with a list of CountDto rows.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable data class LoadedDto(val from: String, val rows: List<CountDto>)
