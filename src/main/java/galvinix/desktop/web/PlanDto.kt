/*
 * Serializable kind, minute and day; all three fields are required when decoding.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class PlanDto(val kind: String, val minute: Int, val day: String)
