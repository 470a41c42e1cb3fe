/*
 * Serializable holder for a single password string, which decodes as empty when absent.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
internal data class PasswordCommand(val password: String = "")
