package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** A save request: the name and whether to replace. */
@Serializable
data class SaveCommand(val name: String = "", val replace: Boolean = false)
