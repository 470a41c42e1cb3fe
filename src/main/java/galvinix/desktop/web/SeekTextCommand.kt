/*
 * Serializable command holding a seek target as raw text instead of a number, with no format
 * enforced here.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable data class SeekTextCommand(val text: String)
