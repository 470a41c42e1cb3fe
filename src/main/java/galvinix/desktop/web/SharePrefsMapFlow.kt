package galvinix.desktop.web

import galvinix.desktop.share.SharePrefs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Turns every share-prefs change into a Unit signal.
internal class SharePrefsMapFlow(private val upstream: Flow<SharePrefs>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // Runs upstream in the caller's coroutine with no buffering, so a slow downstream holds up
        // upstream.
        upstream.collect(SharePrefsMapCollector(collector))
    }
}
