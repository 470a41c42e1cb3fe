package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** Seek command carrying an offset in seconds. */
@Serializable
data class SkipCommand(val seconds: Int)
