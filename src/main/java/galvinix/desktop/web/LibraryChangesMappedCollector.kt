package galvinix.desktop.web

import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class LibraryChangesMappedCollector(private val downstream: FlowCollector<Unit>) :
    FlowCollector<Any?> {
    /**
     * The value must be a non-null List or the cast throws; its contents are discarded.
     */
    override suspend fun emit(value: Any?) {
        fun inv(l: List<Any?>) { Unit }
        downstream.emit(inv(value as List<Any?>))
    }
}
