/*
 * Emits Unit downstream for each String received and ignores the string's content.
 */
package galvinix.desktop.web

import kotlinx.coroutines.flow.FlowCollector

internal class StringMapCollector(private val collector: FlowCollector<Unit>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        collector.emit(Unit)
    }
}
