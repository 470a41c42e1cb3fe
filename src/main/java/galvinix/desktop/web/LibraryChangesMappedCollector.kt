/*
 * Forwards each list from an untyped flow to downstream as a bare Unit signal; this is the step
 * between the mapped flow and its collector.
 */
package galvinix.desktop.web

import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class LibraryChangesMappedCollector(private val downstream: FlowCollector<Unit>) :
    FlowCollector<Any?> {
    /**
     * The value must be a non-null List or the cast throws; its contents are discarded.
     */
    override suspend fun emit(value: Any?) {
        fun signal(list: List<Any?>) { Unit }
        downstream.emit(signal(value as List<Any?>))
    }
}
