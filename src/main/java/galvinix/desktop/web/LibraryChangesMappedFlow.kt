/*
 * Wraps an untyped upstream flow as a Flow<Unit> that emits once per upstream value, each cast to
 * a list, so collectors see only that something changed.
 */
package galvinix.desktop.web

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class LibraryChangesMappedFlow(private val upstream: Flow<Any?>) : Flow<Unit> {
    /**
     * Each upstream list becomes one Unit signal through LibraryChangesMappedCollector.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) =
        upstream.collect(LibraryChangesMappedCollector(collector))
}
