package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * A match to be confirmed.
 *
 * [id] is optional and defaults to empty.
 */
@Serializable
data class ConfirmDto(val index: Int, val title: String, val id: String = "")
