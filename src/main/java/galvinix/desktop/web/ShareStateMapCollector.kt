/*
 * Signals every ShareState update downstream as a bare Unit and never reads the state's contents.
 */
package galvinix.desktop.web

import galvinix.app.share.ShareState
import kotlinx.coroutines.flow.FlowCollector

internal class ShareStateMapCollector(private val collector: FlowCollector<Unit>) : FlowCollector<ShareState> {
    override suspend fun emit(value: ShareState) {
        collector.emit(Unit)
    }
}
