/*
 * Turns the backup status into the settings page's serializable form; a null status gives no time
 * and ok false.
 */
package galvinix.app.ui.settings

import galvinix.app.backup.BackupStatus
import kotlinx.serialization.Serializable

/** The last backup's status as the page gets it; all empty before the first backup. */
@Serializable
data class BackupStatusDto(val at: Long? = null, val ok: Boolean = false) {
    companion object {
        fun map(status: BackupStatus?): BackupStatusDto = BackupStatusDto(status?.at, status?.ok ?: false)
    }
}
