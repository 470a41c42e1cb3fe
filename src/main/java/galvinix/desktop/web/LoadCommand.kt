/*
 * Serializable set of load options; omitted fields decode to a null name and false flags.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class LoadCommand(
    val name: String? = null,
    val covers: Boolean = false,
    val descriptions: Boolean = false,
    val picks: Boolean = false,
    val synced: Boolean = false,
)
