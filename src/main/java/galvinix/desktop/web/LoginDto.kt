package galvinix.desktop.web

import kotlinx.serialization.Serializable

/** Password page model. */
@Serializable internal data class LoginDto(
    val passwordSet: Boolean, val minLength: Int, val title: String, val hint: String,
    val password: String, val repeat: String, val button: String, val mismatch: String, val language: String
)
