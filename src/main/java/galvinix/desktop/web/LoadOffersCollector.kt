/*
 * Publishes an empty backup event each time the load-offers flag is emitted, whatever its value.
 */
package galvinix.desktop.web

import kotlinx.coroutines.flow.FlowCollector

internal class LoadOffersCollector(private val events: Events) :
    FlowCollector<Boolean> {
    /**
     * Publishes the same empty backup event whether the flag is true or false.
     */
    override suspend fun emit(value: Boolean) {
        events.publish("backup", "{}")
    }
}
