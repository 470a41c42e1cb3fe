package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** A stop: a titled marker with detail text at a playback position in milliseconds. */
@Serializable
data class StopDto(val id: Long, val title: String, val detail: String, val positionMs: Long)
