/*
 * Exposes a ShareState flow as a Unit flow, where each collect starts a new upstream collection
 * whose values map one-to-one onto Unit.
 */
package galvinix.desktop.web

import galvinix.app.share.ShareState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShareStateMapFlow(private val upstream: Flow<ShareState>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(ShareStateMapCollector(collector))
    }
}
