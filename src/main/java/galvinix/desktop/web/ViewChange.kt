/*
 * Serializable record with one view string that has no default, so decoding requires it.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class ViewChange(val view: String)
