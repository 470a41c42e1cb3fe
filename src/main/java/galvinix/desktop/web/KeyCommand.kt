/*
 * Serializable command with one string, key, which must be present when decoding because it has no
 * default.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class KeyCommand(val key: String)
