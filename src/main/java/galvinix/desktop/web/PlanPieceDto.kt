/*
 * Serializable piece of a kind and text; omitted text decodes as empty.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class PlanPieceDto(val kind: String, val text: String = "")
