/*
 * Runs a network job so that it can be stopped in the middle of a request. It creates the shared
 * lock, stopped flag and thread slot, and hands them to the wrapped Http and CoverFetcher, to a
 * watcher coroutine in scope and to the runner on Dispatchers.IO. The watcher is started first and
 * is cancelled whatever the outcome.
 */
package galvinix.desktop

import galvinix.app.covers.CoverFetcher
import galvinix.core.discover.Http
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class OnlineJobsWithNetStoppable<T>(private val way: Net, private val block: suspend (Http, CoverFetcher) -> T) {
  suspend operator fun invoke(scope: CoroutineScope): T {
    val lock = Any()
    val stopped = Ref.BooleanRef()
    val thread = Ref.ObjectRef<Thread?>()
    val http = OnlineJobsWithNetHttp(lock, way, stopped)
    val fetcher = OnlineJobsWithNetFetcher(lock, way, stopped)
    // UNDISPATCHED runs the watcher up to awaitCancellation before the block starts.
    val watcher = scope.launch(start = CoroutineStart.UNDISPATCHED) {
      OnlineJobsWithNetWatcher(lock, stopped, thread).invoke()
    }
    return try {
      withContext(Dispatchers.IO) {
        OnlineJobsWithNetRun(lock, stopped, thread, block, http, fetcher).invoke(this)
      }.also { scope.ensureActive() }
    } finally {
      // Always ends the watcher; by then the thread is unregistered, so nothing is interrupted.
      watcher.cancel()
    }
  }
}
