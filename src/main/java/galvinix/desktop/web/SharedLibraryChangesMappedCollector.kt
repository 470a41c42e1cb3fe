/*
 * Adapter used by SharedLibraryChangesMappedFlow: each list value from an upstream flow is
 * replaced by one Unit emitted to the downstream collector.
 */
package galvinix.desktop.web

import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class SharedLibraryChangesMappedCollector(private val downstream: FlowCollector<Unit>) :
    FlowCollector<Any?> {
    /**
     * Values must be non-null Lists or the cast throws; contents are dropped and Unit emitted.
     */
    override suspend fun emit(value: Any?) {
        fun signal(list: List<Any?>) { Unit }
        downstream.emit(signal(value as List<Any?>))
    }
}
