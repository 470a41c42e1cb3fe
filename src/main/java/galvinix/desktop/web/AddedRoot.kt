/*
 * Serializable record pairing a Long id with a name; both fields are required when decoding.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class AddedRoot(val id: Long, val name: String)
