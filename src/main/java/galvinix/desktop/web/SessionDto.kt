/*
 * Holds one session string in a class kotlinx.serialization can encode and decode.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
internal data class SessionDto(val session: String)
