/*
 * Publishes an empty library event for each change signal, then holds the emitter for two seconds
 * before the next signal is taken.
 */
package galvinix.desktop.web

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class SharedLibraryChangesCollector(private val events: Events) :
    FlowCollector<Unit> {
    /**
     * Same two-second pause as LibraryChangesCollector, limiting library events from book data changes.
     */
    override suspend fun emit(value: Unit) {
        events.publish("library", "{}"); delay(2000)
    }
}
