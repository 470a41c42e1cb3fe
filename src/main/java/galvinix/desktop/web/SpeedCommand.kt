/*
 * Serializable payload carrying one floating-point speed value.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class SpeedCommand(val speed: Float)
