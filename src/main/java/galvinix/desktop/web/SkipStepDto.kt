/*
 * Serializable data holder pairing a seconds count with text.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class SkipStepDto(val seconds: Int, val text: String)
