/*
 * Holds one run string as a serializable data object.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

/**
 * The generated serializer maps the property to the key "run".
 */
@Serializable
data class RunDto(val run: String)
