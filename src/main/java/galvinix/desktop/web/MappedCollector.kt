/*
 * Turns any flow into a signal flow: every upstream value, null included, reaches the downstream
 * collector as a bare Unit, one for one.
 */
package galvinix.desktop.web

import kotlinx.coroutines.flow.FlowCollector

/** Hands on a Unit for every upstream value, whatever it is. */
class MappedCollector(private val downstream: FlowCollector<Unit>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = downstream.emit(Unit)
}

/** StartTenMappedFlow's collector: the same mapping. */
typealias StartTenMappedCollector = MappedCollector
