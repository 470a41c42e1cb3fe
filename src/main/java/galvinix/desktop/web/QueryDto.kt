/*
 * Serializable holder for one query string, which decodes to empty when the field is missing.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class QueryDto(val query: String = "")
