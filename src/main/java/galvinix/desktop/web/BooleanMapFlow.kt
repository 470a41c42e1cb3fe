/*
 * Turns a Boolean flow into a Unit flow, where each upstream value, repeats included, becomes one
 * signal.
 */
package galvinix.desktop.web

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BooleanMapFlow(private val upstream: Flow<Boolean>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(BooleanMapCollector(collector))
    }
}
