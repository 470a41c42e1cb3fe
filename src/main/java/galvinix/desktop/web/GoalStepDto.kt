/*
 * Serializable record pairing an integer minute count with a text string.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class GoalStepDto(
	val minutes: Int,
	val text: String
)
