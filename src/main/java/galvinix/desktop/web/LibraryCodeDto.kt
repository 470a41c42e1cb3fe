/*
 * Carries an id and a code; decoding accepts input missing either field, using the defaults.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class LibraryCodeDto(
  val id: String = "",
  val code: String = "",
)
