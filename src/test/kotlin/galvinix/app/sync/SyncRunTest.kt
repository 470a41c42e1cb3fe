/*
 * Tests sync scheduling and error handling. SyncSoon collapses pokes that come close together into
 * one run. SyncAuto.every ticks while a minutes flow is above zero. SyncRun.guarded turns a
 * failure into a report. Channels count the runs, and delays on Dispatchers.Default give the
 * timing.
 */
package galvinix.app.sync

import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SyncRunTest {
    @Test
    fun `pokes within the wait give one sync`() = runBlocking {
        val runs = Channel<Unit>(Channel.UNLIMITED)
        val scope = CoroutineScope(Dispatchers.Default)
        // A 150 ms wait; the Throwable handler rethrows, so a failed run would surface instead of
        // being hidden.
        val soon = SyncSoon(scope, 150, { runs.send(Unit) }, { throw it }, {})
        // Three pokes 30 ms apart all fall within one 150 ms wait.
        repeat(3) { soon.poke(); delay(30) }
        withTimeout(5_000) { runs.receive() }
        // Another 400 ms brings no second run.
        delay(400)
        assertTrue(runs.tryReceive().isFailure)
        scope.cancel()
    }

    @Test
    fun `automatic sync ticks every few minutes, past a failing tick, and stops at none`() = runBlocking {
        val minutes = MutableStateFlow(2)
        val ticks = Channel<Unit>(Channel.UNLIMITED)
        // Every tick throws after sending, so later ticks show the loop survives a failure.
        val job = launch(Dispatchers.Default) { SyncAuto.every(minutes, 20) { ticks.send(Unit); error("folder gone") } }
        withTimeout(5_000) { repeat(2) { ticks.receive() } }
        // Zero minutes stops the ticking.
        minutes.value = 0
        delay(100)
        // Drains ticks that were sent before the stop took effect.
        while (ticks.tryReceive().isSuccess) Unit
        delay(200)
        assertTrue(ticks.tryReceive().isFailure)
        job.cancel()
    }

    @Test
    fun `a folder that cannot be opened and a failing sync become reports`() = runBlocking {
        val last = SyncReport(1, devices = listOf("a"))
        // The store opener throws IOException, so the report has a FOLDER error.
        assertEquals(SyncReport.Error.FOLDER, SyncRun.guarded(last, {}, { throw IOException("gone") }) { last }.error)
        // The store opens but the sync throws, giving FAILED while the earlier report's devices
        // are kept.
        val failed = SyncRun.guarded(last, {}, { DirectoryStore(java.io.File(".")) }) { error("broken") }
        assertEquals(SyncReport.Error.FAILED, failed.error)
        assertEquals(listOf("a"), failed.devices)
    }
}
