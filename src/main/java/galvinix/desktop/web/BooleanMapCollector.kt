/*
 * Forwards one Unit downstream for each Boolean received and discards the value itself.
 */
package galvinix.desktop.web

import kotlinx.coroutines.flow.FlowCollector

internal class BooleanMapCollector(private val collector: FlowCollector<Unit>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        collector.emit(Unit)
    }
}
