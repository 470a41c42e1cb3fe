/*
 * Serializable value holding one row's icon, label, switch label, on state and enabled flag.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class TopRowRowDto(
    val icon: String,
    val label: String,
    val switchLabel: String,
    val on: Boolean,
    val enabled: Boolean,
)
