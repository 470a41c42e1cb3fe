package galvinix.app.backup

import kotlinx.serialization.Serializable

/**
 * How the last backup went: when ([at]) and whether it worked ([ok]).
 *
 * Smallest version for BackupStatusDto; the backup issue completes it.
 */
@Serializable
data class BackupStatus(val at: Long, val ok: Boolean)
