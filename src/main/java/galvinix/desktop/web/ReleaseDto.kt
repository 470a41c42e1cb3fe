package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** One release: its version, date and list of notes. */
@Serializable
data class ReleaseDto(val version: String, val date: String, val notes: List<String>)
