/*
 * Runs one sync and turns its outcome into a SyncReport. The start callback runs first, then the
 * store is opened, and only a store that opened is passed to the body. I/O and permission failures
 * while opening give a FOLDER report stamped with the current time. Any other exception from open
 * is not caught here.
 */
package galvinix.app.sync

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/** Runs one sync so that its failures become reports. */
object SyncRun {
    /**
     * Calls [started], opens the store and runs [body] on it. A store that cannot be opened gives
     * a FOLDER report; any other failure of [body] a FAILED one on top of [last].
     */
    suspend fun guarded(
        last: SyncReport?,
        started: () -> Unit,
        open: () -> SyncStore,
        body: suspend (SyncStore) -> SyncReport,
    ): SyncReport {
        started()
        val store = try {
            open()
        } catch (e: IOException) {
            return SyncReport(System.currentTimeMillis(), error = SyncReport.Error.FOLDER)
        } catch (e: SecurityException) {
            return SyncReport(System.currentTimeMillis(), error = SyncReport.Error.FOLDER)
        }
        return try {
            body(store)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine stops the sync instead of being
            // recorded as a FAILED report.
            throw e
        } catch (e: Exception) {
            SyncReport.failed(last)
        }
    }
}
