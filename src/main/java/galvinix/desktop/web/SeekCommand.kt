/*
 * Serializable command holding a single Long seek position, whose field name marks it as
 * milliseconds.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable data class SeekCommand(val positionMs: Long)
