/*
 * Serializable pair of strings, password and next; absent fields decode as empty strings.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
internal data class PasswordChange(
  val password: String = "",
  val next: String = "",
)
