/*
 * Relays online-change signals to the pages as jobs events that carry whatever events.jobs()
 * returns at the moment of each signal.
 */
package galvinix.desktop.web

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class OnlineChangesCollector(private val events: Events) :
    FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Suspending 500 ms after each publish holds the emitter, capping job events near two per
        // second.
        events.publish("jobs", events.jobs()); delay(500)
    }
}
