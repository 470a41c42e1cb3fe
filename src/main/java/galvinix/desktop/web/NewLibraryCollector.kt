/*
 * Bridges a flow of new-library states to the page event stream; every emitted state publishes
 * exactly one event, whatever its value.
 */
package galvinix.desktop.web

import galvinix.app.library.NewLibraryState

import kotlinx.coroutines.flow.FlowCollector

internal class NewLibraryCollector(private val events: Events) :
    FlowCollector<NewLibraryState> {
    /**
     * The state isn't sent; listeners only get an empty newlibrary event.
     */
    override suspend fun emit(value: NewLibraryState) {
        events.publish("newlibrary", "{}")
    }
}
