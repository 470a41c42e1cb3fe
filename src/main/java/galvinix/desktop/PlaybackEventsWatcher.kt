package galvinix.desktop

/**
 * Push on pause: collects the player's events and hands them to [SyncOnStopCollector].
 */
internal class PlaybackEventsWatcher(private val jobs: Jobs) {
    suspend operator fun invoke() {
        // Suspends until the events flow completes, with a fresh collector for each call.
        jobs.playback.controller.events.collect(SyncOnStopCollector(jobs))
    }
}
