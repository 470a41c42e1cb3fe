package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * Private to this file; the default lets incoming JSON omit the key field.
 */
@Serializable
private data class KeyDto(val key: String = "")
