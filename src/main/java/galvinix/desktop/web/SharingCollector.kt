package galvinix.desktop.web

import kotlinx.coroutines.flow.FlowCollector

// Publishes an empty "sharing" event for every upstream change; the
// payload value is ignored.
internal class SharingCollector(
    private val events: Events
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The event carries no data; only its arrival signals a change.
        events.publish("sharing", "{}")
    }
}
