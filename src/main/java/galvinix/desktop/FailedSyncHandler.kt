package galvinix.desktop

import galvinix.app.sync.SyncReport

/**
 * Records a failed sync on top of the previous report.
 */
internal class FailedSyncHandler(private val jobs: Jobs) {
    suspend operator fun invoke(exception: Exception) {
        // Reads lastSync before assigning it, so the failure builds on the prior report.
        jobs.settings.lastSync = SyncReport.failed(jobs.settings.lastSync)
    }
}
