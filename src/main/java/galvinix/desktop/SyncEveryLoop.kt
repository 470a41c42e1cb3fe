package galvinix.desktop

import galvinix.app.sync.SyncAuto
import kotlinx.coroutines.flow.map

/**
 * Periodic sync on the configured syncEvery cadence; each tick syncs only if something changed.
 */
internal class SyncEveryLoop(private val jobs: Jobs, private val syncMinuteMs: Long) {
    /**
     * Passes syncEvery as a flow rather than one value, so SyncAuto can follow later setting
     * changes.
     */
    suspend operator fun invoke() =
        SyncAuto.every(jobs.settings.app.map { it.syncEvery }, syncMinuteMs) { jobs.syncIfChanged() }
}
