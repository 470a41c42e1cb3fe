/*
 * Serializable url wrapper whose default lets decoding accept a missing url.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class UrlDto(val url: String = "")
