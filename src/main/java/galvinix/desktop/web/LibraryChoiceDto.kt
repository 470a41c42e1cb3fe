package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without away, awayText, canForget or canOpen; they take these defaults.
 */
@Serializable
data class LibraryChoiceDto(
  val id: String,
  val name: String,
  val active: Boolean,
  val found: Boolean,
  val away: String? = null,
  val awayText: String? = null,
  val canForget: Boolean = false,
  val canOpen: Boolean = false,
)
