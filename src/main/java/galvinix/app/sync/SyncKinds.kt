package galvinix.app.sync

import kotlinx.serialization.Serializable

/**
 * Which kinds of data a device exchanges through the sync folder. [progress] carries the
 * listening position, stops, read marks, confirmed identities and own ratings; [statistics] the
 * listening time per day.
 */
@Serializable
data class SyncKinds(
    val progress: Boolean = true,
    val bookmarks: Boolean = true,
    val statistics: Boolean = true,
    val settings: Boolean = false,
    val notes: Boolean = true,
)
