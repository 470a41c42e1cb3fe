/*
 * Wraps any flow so that collecting it emits Unit per upstream value; nothing runs until a
 * collector arrives, and each collect runs upstream.collect again.
 */
package galvinix.desktop.web

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Each upstream list becomes one Unit signal through SharedLibraryChangesMappedCollector. */
class SharedLibraryChangesMappedFlow(private val upstream: Flow<Any?>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) =
        upstream.collect(SharedLibraryChangesMappedCollector(collector))
}
