/*
 * Forwards each scan status-and-error pair to the pages as a scan event filled from events.scan();
 * when the status is null an empty library event follows it.
 */
package galvinix.desktop.web

import galvinix.app.ui.library.ScanStatus
import galvinix.desktop.ScanError

import kotlinx.coroutines.flow.FlowCollector

internal class ScanCollector(private val events: Events) :
    FlowCollector<Pair<ScanStatus?, ScanError?>> {
    override suspend fun emit(value: Pair<ScanStatus?, ScanError?>) {
        // Only the status is read; the error half of the pair is ignored.
        val (done, _) = value
        // Scan is always published; a null status also triggers an empty library event.
        events.publish("scan", events.scan()); if (done == null) events.publish("library", "{}")
    }
}
