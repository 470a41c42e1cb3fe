/*
 * Bridges the boolean syncing flow to the page event stream, publishing one or two events per flag
 * value, always in the order sync, then library.
 */
package galvinix.desktop.web

import kotlinx.coroutines.flow.FlowCollector

internal class SyncingCollector(private val events: Events) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Sync is always published; the library event follows only when the flag is false.
        events.publish("sync", events.sync()); if (!value) events.publish(
            "library",
            "{}"
        )
    }
}
