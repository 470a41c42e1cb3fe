/*
 * Holds one plan row for kotlinx serialization: a kind string and its list of pieces.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class PlanRowDto(
    val kind: String,
    val pieces: List<PlanPieceDto>,
)
