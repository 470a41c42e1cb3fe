/*
 * Merges per-library (id, name, reach) flows into one flow of lists, emitting the whole list again
 * whenever any single input flow emits.
 */
package galvinix.desktop.web

import galvinix.app.share.Reach
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

class CombinedLibrariesFlow(
    private val flows: Array<Flow<Triple<String, String, Reach>>>,
) : Flow<List<Triple<String, String, Reach>>> {
    override suspend fun collect(collector: FlowCollector<List<Triple<String, String, Reach>>>) {
        // The list order follows the array order, and no list is emitted until every input flow
        // has emitted at least once.
        combine(flows.asList()) { it.toList() }.collect(collector)
    }
}
