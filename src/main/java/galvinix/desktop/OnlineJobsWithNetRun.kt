/*
 * Runs a network job's block on the current IO thread in a way that a watcher can interrupt. It
 * shares lock, stopped and thread with the watcher and with the Http and fetcher wrappers. The
 * thread is recorded before the block and cleared after it, both under the lock, so the watcher
 * only ever interrupts a thread that is running the block.
 */
package galvinix.desktop

import galvinix.app.covers.CoverFetcher
import galvinix.core.discover.Http
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking

internal class OnlineJobsWithNetRun<T>(
  private val lock: Any,
  private val stopped: Ref.BooleanRef,
  private val thread: Ref.ObjectRef<Thread?>,
  private val block: suspend (Http, CoverFetcher) -> T,
  private val http: OnlineJobsWithNetHttp,
  private val fetcher: OnlineJobsWithNetFetcher,
) {
  suspend operator fun invoke(scope: CoroutineScope): T {
    // Registering the thread under the lock means the watcher either sees it and interrupts it, or
    // has already set stopped and the block never starts.
    synchronized(lock) {
      if (stopped.element) {
        throw CancellationException("stopped")
      }
      thread.element = Thread.currentThread()
    }
    return try {
      // The block runs blocking on this IO thread as a child of the caller's job, so an interrupt
      // can reach it.
      runBlocking(scope.coroutineContext.job) { block(http, fetcher) }
    } catch (e: InterruptedException) {
      // An interrupt from the watcher is reported as cancellation.
      throw CancellationException("stopped")
    } finally {
      // The slot is cleared before the flag is dropped, so no interrupt can arrive after
      // Thread.interrupted has run.
      synchronized(lock) { thread.element = null }
      // Drop the interrupted flag before this worker thread returns to the pool.
      Thread.interrupted()
    }
  }
}
