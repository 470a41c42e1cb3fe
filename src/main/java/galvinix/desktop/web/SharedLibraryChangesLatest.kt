/*
 * Collects one library's book and mark change streams into the given collector as plain Unit
 * signals, suspending until the merged flow ends or the caller is cancelled.
 */
package galvinix.desktop.web

import galvinix.app.library.Library

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.merge

/**
 * Local libraries emit nothing; otherwise six book and mark streams merge into one Unit signal.
 */
suspend fun sharedLibraryChangesLatest(collector: FlowCollector<Unit>, lib: Library) {
    // emitAll collects the flow straight into the caller's collector, in this coroutine.
    suspend fun invoke(flow: Flow<Unit>) { collector.emitAll(flow) }
    // drop(1) skips each stream's first value, so only later changes emit.
    invoke(
        if (lib.id.isLocal) emptyFlow() else merge(
            *(listOf(
                lib.books.books(),
                lib.books.ratings(),
                lib.marks.allProgress(),
                lib.marks.readMarks(),
                lib.marks.ownRatings(),
                lib.marks.allBookmarks(),
            ).map { SharedLibraryChangesMappedFlow(it.drop(1)) }.toTypedArray()),
        ),
    )
}
