package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** A library root: its id, display name and path. */
@Serializable
data class RootDto(val id: Long, val name: String, val path: String)
