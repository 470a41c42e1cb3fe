/*
 * Serializable command with one integer, keep, which must be present when decoding because it has
 * no default.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class KeepCommand(val keep: Int)
