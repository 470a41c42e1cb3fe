package galvinix.app.backup

import kotlinx.serialization.Serializable

/**
 * How the last backup went: when ([at]) and whether it worked ([ok]). A scheduled backup skipped
 * because nothing changed leaves the status of the backup that holds the same data.
 */
@Serializable
data class BackupStatus(val at: Long, val ok: Boolean)
