/*
 * Serializable queue state with a list of rows; undoMs falls back to 8000 when the field is
 * omitted.
 */
package galvinix.desktop.web

import kotlinx.serialization.Serializable

@Serializable
data class QueueDto(
    val seriesOn: Boolean,
    val rows: List<QueueRowDto>,
    val thenSeries: String?,
    val summary: String,
    val undoMs: Long = 8000L,
)
