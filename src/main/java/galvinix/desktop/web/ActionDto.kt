package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * An action: its id and the label shown for it.
 */
@Serializable
data class ActionDto(val id: String, val label: String)
