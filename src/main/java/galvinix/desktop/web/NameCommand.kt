/*
 * Serializable payload holding one name, which defaults to empty when the field is absent.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class NameCommand(val name: String = "")
