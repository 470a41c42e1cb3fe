package galvinix.desktop

import galvinix.app.backup.BackupKind
import galvinix.app.backup.BackupRunner

/**
 * Runs a scheduled backup with [runner].
 */
internal class ScheduledBackup(private val runner: BackupRunner) {
    /**
     * Every run through this class is tagged SCHEDULED, never any other kind.
     */
    suspend operator fun invoke() = runner.backUp(BackupKind.SCHEDULED)
}
