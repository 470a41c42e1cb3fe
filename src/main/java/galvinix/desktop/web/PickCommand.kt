/*
 * Serializable holder for an optional path, left null when the input omits it.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
internal data class PickCommand(val path: String? = null)
