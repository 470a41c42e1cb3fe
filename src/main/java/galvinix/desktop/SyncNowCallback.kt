/*
 * Suspend callback that asks the shared jobs for an immediate sync, regardless of changes.
 */
package galvinix.desktop

internal class SyncNowCallback(private val jobs: Jobs) {
    suspend operator fun invoke() {
        jobs.syncNow()
    }
}
