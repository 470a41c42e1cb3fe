/*
 * Publishes an empty library event for each library change signal, handling one signal at a time
 * as emit returns.
 */
package galvinix.desktop.web

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class LibraryChangesCollector(private val events: Events) :
    FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The 2000 ms pause holds the emitter, so library events fire at most every two seconds.
        events.publish("library", "{}"); delay(2000)
    }
}
