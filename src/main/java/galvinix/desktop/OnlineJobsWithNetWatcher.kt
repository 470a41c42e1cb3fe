/*
 * Suspends until its coroutine is cancelled, then sets the shared stopped flag and interrupts any
 * recorded thread.
 */
package galvinix.desktop

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.awaitCancellation

internal class OnlineJobsWithNetWatcher(
  private val lock: Any,
  private val stopped: Ref.BooleanRef,
  private val thread: Ref.ObjectRef<Thread?>,
) {
  suspend operator fun invoke() {
    try {
      awaitCancellation()
    } finally {
      // Setting the flag and interrupting the thread both happen while holding the lock that flag
      // readers also take.
      synchronized(lock) {
        stopped.element = true
        thread.element?.interrupt()
      }
    }
  }
}
