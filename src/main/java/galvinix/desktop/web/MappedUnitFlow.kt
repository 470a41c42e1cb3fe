/*
 * Wraps an upstream flow so that, on each collection, every value passes through MappedCollector
 * before it reaches the downstream Unit collector.
 */
package galvinix.desktop.web

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps every upstream value to Unit.
class MappedUnitFlow(
    private val upstream: Flow<Any?>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(MappedCollector(collector))
    }
}
