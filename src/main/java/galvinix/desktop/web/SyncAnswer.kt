/*
 * Serializable reply carrying only the current status band.
 */
package galvinix.desktop.web

import galvinix.app.ui.StatusBand
import kotlinx.serialization.Serializable

/**
 * Generating this serializer requires StatusBand to be serializable as well.
 */
@Serializable
data class SyncAnswer(val band: StatusBand)
