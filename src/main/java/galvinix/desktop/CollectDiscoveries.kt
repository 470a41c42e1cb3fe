package galvinix.desktop

import galvinix.desktop.share.DesktopDiscovery
import kotlinx.coroutines.flow.combine

/**
 * Hands the discovered libraries to the remote again whenever the discoveries or the known
 * libraries change; a failing hand-over is ignored.
 */
internal suspend fun DesktopApp.collectDiscoveries(d: DesktopDiscovery) {
    // Nothing is handed over until both flows have emitted; known libraries only retrigger.
    combine(d.found, libraries.known) { found, _ -> found }
        .collect { found -> runCatching { remote.found(found) } }
}
