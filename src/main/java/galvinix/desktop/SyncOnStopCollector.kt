package galvinix.desktop

import galvinix.app.playback.PlayerEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Requests a sync when playback pauses and the syncOnStop setting is on.
 */
internal class SyncOnStopCollector(private val jobs: Jobs) : FlowCollector<PlayerEvent> {
    override suspend fun emit(value: PlayerEvent) {
        // Reads the setting on every pause, so toggling syncOnStop applies without restarting;
        // other events are ignored.
        if (value is PlayerEvent.Paused && jobs.settings.app.value.syncOnStop) jobs.requestSync()
    }
}
