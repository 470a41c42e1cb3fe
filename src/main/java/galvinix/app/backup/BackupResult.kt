/*
 * BackupRunner.backUp returns one of these, and run stamps the schedule only on Saved or Skipped.
 */
package galvinix.app.backup

/** What one backup came to. */
sealed class BackupResult {
    /**
     * at is the backup's time, also stamped into its file name and meta.
     */
    data class Saved(val at: Long) : BackupResult()

    /** A scheduled backup found the data as the last backup held it, and wrote nothing. */
    data object Skipped : BackupResult()

    /** Neither a backup folder nor a sync folder is set. */
    data object NoFolder : BackupResult()

    data class Failed(val reason: String) : BackupResult()
}
