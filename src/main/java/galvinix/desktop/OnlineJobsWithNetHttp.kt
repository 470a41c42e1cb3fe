/*
 * Wraps a Net's HTTP client so that each get or post first reads the shared stopped flag under the
 * lock.
 */
package galvinix.desktop

import galvinix.core.discover.Http
import galvinix.core.discover.HttpResponse
import kotlin.jvm.internal.Ref

internal class OnlineJobsWithNetHttp(private val lock: Any, private val way: Net, private val stopped: Ref.BooleanRef) :
  Http {
  /**
   * Once the flag is set, the result is status 599 with body "stopped" and the client is never
   * called.
   */
  override fun get(url: String, headers: Map<String, String>): HttpResponse =
    if (synchronized(lock) { stopped.element }) HttpResponse(599, "stopped") else way.http.get(url, headers)

  override fun post(
    url: String,
    headers: Map<String, String>,
    body: String,
  ): HttpResponse =
    if (synchronized(lock) { stopped.element }) {
      HttpResponse(599, "stopped")
    } else {
      way.http.post(url, headers, body)
    }
}
