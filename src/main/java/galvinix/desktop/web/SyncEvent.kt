package galvinix.desktop.web

import galvinix.app.ui.StatusBand
import kotlinx.serialization.Serializable

/** A sync change event: whether a sync is running, and the current band. */
@Serializable
data class SyncEvent(val syncing: Boolean, val band: StatusBand)
