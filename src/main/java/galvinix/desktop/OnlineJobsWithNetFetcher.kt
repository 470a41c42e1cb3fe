/*
 * Wraps a Net's cover fetcher so that, once the shared stopped flag is set under the lock, fetches
 * return null.
 */
package galvinix.desktop

import galvinix.app.covers.CoverFetcher
import galvinix.app.covers.Fetched
import kotlin.jvm.internal.Ref

internal class OnlineJobsWithNetFetcher(
  private val lock: Any,
  private val way: Net,
  private val stopped: Ref.BooleanRef,
) : CoverFetcher {
  override fun fetch(url: String): Fetched? =
    if (synchronized(lock) { stopped.element }) null else way.fetcher.fetch(url)
}
