/*
 * Exposes an untyped upstream flow as a Unit flow; each collection re-collects upstream, routing
 * its values through a StartTenMappedCollector wrapping the downstream collector.
 */
package galvinix.desktop.web

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class StartTenMappedFlow(private val upstream: Flow<Any?>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) =
        upstream.collect(StartTenMappedCollector(collector))
}
