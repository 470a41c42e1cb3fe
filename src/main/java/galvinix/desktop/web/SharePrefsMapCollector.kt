/*
 * Drops each SharePrefs value and emits Unit downstream, suspending until the downstream collector
 * accepts it.
 */
package galvinix.desktop.web

import galvinix.desktop.share.SharePrefs
import kotlinx.coroutines.flow.FlowCollector

internal class SharePrefsMapCollector(private val collector: FlowCollector<Unit>) : FlowCollector<SharePrefs> {
    override suspend fun emit(value: SharePrefs) {
        collector.emit(Unit)
    }
}
