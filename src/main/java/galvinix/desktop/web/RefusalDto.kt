/*
 * Serializable holder of three required non-null strings: error, title and message.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable internal data class RefusalDto(val error: String, val title: String, val message: String)
