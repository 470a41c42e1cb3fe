/*
 * Serializable payload carrying one whole-number minutes value.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class SleepCommand(val minutes: Int)
