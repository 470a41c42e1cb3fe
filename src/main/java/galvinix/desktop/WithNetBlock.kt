package galvinix.desktop

import galvinix.app.covers.CoverFetcher
import galvinix.core.discover.Http
import kotlinx.coroutines.CoroutineScope

/** Runs [block] with the given network helpers and returns its result. */
private fun <T> withNet(
    block: suspend (Http, CoverFetcher) -> T,
    http: Http,
    fetcher: CoverFetcher,
): suspend CoroutineScope.() -> T =
    { block(http, fetcher) }
