/*
 * Carries one required read flag, serialized as a single field via kotlinx.serialization.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable internal data class ReadChange(val read: Boolean)
