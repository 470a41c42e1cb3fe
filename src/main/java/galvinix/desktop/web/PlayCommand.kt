/*
 * Serializable command carrying a bookKey and an optional position in milliseconds.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class PlayCommand(val bookKey: String, val positionMs: Long? = null)
