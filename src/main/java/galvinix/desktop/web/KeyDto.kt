package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Internal to the web package; the default lets incoming JSON omit the key field.
 */
@Serializable
internal data class KeyDto(val key: String = "")
