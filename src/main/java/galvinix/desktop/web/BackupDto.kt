/*
 * Holds one backup settings snapshot as a kotlinx-serializable value, pairing raw values such as
 * keep with matching display text and choice lists.
 */
package galvinix.desktop.web

import galvinix.app.ui.StatusBand
import kotlinx.serialization.Serializable

/**
 * Input that lacks offered decodes with offered set to false.
 */
@Serializable
data class BackupDto(
    val band: StatusBand,
    val plan: PlanDto,
    val planText: String,
    val planRows: List<PlanRowDto>,
    val days: List<ChoiceDto>,
    val folder: String,
    val hasFolder: Boolean,
    val insideLibrary: Boolean,
    val keep: Int,
    val keepText: String,
    val keepChoices: List<ChoiceDto>,
    val offered: Boolean = false,
)
