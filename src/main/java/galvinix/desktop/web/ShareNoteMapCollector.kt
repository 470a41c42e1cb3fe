/*
 * Emits one Unit downstream per received note, null included, so consumers learn only that
 * something changed.
 */
package galvinix.desktop.web

import galvinix.app.share.ShareNote
import kotlinx.coroutines.flow.FlowCollector

internal class ShareNoteMapCollector(private val collector: FlowCollector<Unit>) : FlowCollector<ShareNote?> {
    override suspend fun emit(value: ShareNote?) {
        collector.emit(Unit)
    }
}
