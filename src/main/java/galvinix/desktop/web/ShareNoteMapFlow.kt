/*
 * Wraps a nullable ShareNote flow so that each collect call subscribes upstream through a fresh
 * ShareNoteMapCollector and yields one Unit per value.
 */
package galvinix.desktop.web

import galvinix.app.share.ShareNote
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShareNoteMapFlow(private val upstream: Flow<ShareNote?>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(ShareNoteMapCollector(collector))
    }
}
