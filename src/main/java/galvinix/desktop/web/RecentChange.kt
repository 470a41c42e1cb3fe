/*
 * Carries one required collapsed flag, serialized as a single field via kotlinx.serialization.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable internal data class RecentChange(val collapsed: Boolean)
