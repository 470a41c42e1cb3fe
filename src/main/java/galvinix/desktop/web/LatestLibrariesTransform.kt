package galvinix.desktop.web

import galvinix.app.library.Library
import galvinix.app.share.Reach
import galvinix.app.share.reach
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// For each library, combines its name (or "" when it has none) and its reach
// into (id, name, reach) and emits the combined list of all libraries.
class LatestLibrariesTransform {
    suspend operator fun invoke(
        collector: FlowCollector<List<Triple<String, String, Reach>>>,
        libraries: List<Library>,
    ) {
        // Each triple is re-emitted when either its name or its reach changes; a library with no
        // name flow uses a one-value flow of "", so it still emits.
        collector.emitAll(CombinedLibrariesFlow(libraries.map { library ->
            combine(library.name ?: flowOf(""), library.reach()) { name: String, reach: Reach ->
                Triple(library.id.value, name, reach)
            }
        }.toTypedArray()))
    }
}
