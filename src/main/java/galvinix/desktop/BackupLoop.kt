package galvinix.desktop

import kotlinx.coroutines.delay

/**
 * Wall loop for the local-backup tick: every [syncMinuteMs] it checks whether a backup is due.
 * Backup failures are swallowed so the loop stays alive.
 */
internal class BackupLoop(private val syncMinuteMs: Long, private val jobs: Jobs) {
    suspend operator fun invoke() {
        while (true) {
            // The delay comes first, so no backup check happens until one full interval has
            // passed.
            delay(syncMinuteMs)
            runCatching { jobs.backupIfDue() }
        }
    }
}
