/*
 * Wires the desktop sharing stack together: a log file, secret store, settings-backed share store,
 * wake handle and optional mDNS discovery are built from the supplied parts and handed to a
 * SharingEngine. resume starts the engine when sharing is enabled and a network address exists, or
 * else polls for one in a background job while waiting reports true. switch cancels that poll
 * before starting or stopping the engine. close stops polling, stops the engine, then closes
 * discovery.
 */
package galvinix.desktop.share

import galvinix.app.share.ShareAnnouncer
import galvinix.app.share.ShareEnd
import galvinix.app.share.ShareSourceFactory
import galvinix.app.share.SharingEngine
import galvinix.desktop.DataDir
import galvinix.desktop.DesktopSettings
import galvinix.desktop.data.DesktopDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class DesktopSharing(
    db: DesktopDatabase,
    dirs: DataDir,
    settings: DesktopSettings,
    parts: ShareParts,
    private val scope: CoroutineScope,
) : AutoCloseable {
    val log = ShareLogFile(dirs.logs, echo = parts.echo)
    val secrets = parts.secrets(dirs)
    val store = DesktopShareStore(settings, secrets)
    private val parts = parts
    private val awake = parts.awake(log::write)
    /**
     * Null when parts.mdns is null; the engine then announces through ShareAnnouncer.None.
     */
    val discovery =
        parts.mdns?.let {
            DesktopDiscovery(
                mdns = it,
                network = parts.network,
                wanted = store.searching,
                own = store.ownLibraryId,
                scope = scope,
                log = log::write,
            )
        }

    val engine =
        SharingEngine(
            store = store,
            sources = ShareSourceFactory { key, place, name, removed ->
                DesktopShareSource(db, dirs, key, place, name, removed)
            },
            network = { parts.network },
            wake = { awake },
            announcer = discovery ?: ShareAnnouncer.None,
            log = log::write,
            scope = scope,
            ports = parts.ports,
        )

    private val _waiting = MutableStateFlow(false)
    val waiting: StateFlow<Boolean> = _waiting.asStateFlow()
    /**
     * The polling job launched by resume, kept so stopWaiting can cancel it.
     */
    private var wait: Job? = null

    fun tunnel(): Boolean = parts.tunnel()

    /** Resume sharing if it is enabled — either start now, or wait in the
     *  background for the network to appear. */
    suspend fun resume() {
        if (!store.enabled.first()) return
        if (parts.network.address() != null) {
            engine.start(false)
            return
        }
        // Set before launching so observers see waiting at once; the finally clears it whether the
        // loop breaks, is cancelled or throws.
        _waiting.value = true
        wait =
            scope.launch {
                try {
                    while (isActive) {
                        delay(parts.retryMs)
                        // Each pass rechecks enabled, so turning sharing off ends the poll without
                        // a start; the first retry comes only after one full retryMs delay.
                        if (!store.enabled.first()) break
                        if (parts.network.address() != null) {
                            engine.start(false)
                            break
                        }
                    }
                } finally {
                    _waiting.value = false
                }
            }
    }

    /** Apply a switch toggle: any pending wait is dropped, then sharing is
     *  started or stopped. */
    suspend fun switch(on: Boolean): Boolean {
        stopWaiting()
        engine.clearNote()
        // Stopping always reports true; starting returns engine.start's result.
        return if (on) engine.start(false) else {
            engine.stop()
            true
        }
    }

    private fun stopWaiting() {
        wait?.cancel()
        wait = null
        // Cleared here too, since the cancelled job's finally may run later.
        _waiting.value = false
    }

    /** App exit: stop the engine, then close the announcer and wait a
     *  bounded time for it to go idle. */
    override fun close() {
        stopWaiting()
        // runBlocking makes close wait for the engine to stop before discovery is closed.
        runBlocking { engine.stop(true, ShareEnd.PROGRAM_ENDED) }
        // A failing discovery close is swallowed so awaitIdle still runs, bounded by GOODBYE_MS.
        discovery?.let { d ->
            runCatching { d.close() }
            d.awaitIdle(GOODBYE_MS)
        }
    }

    companion object {
        /** How long close waits for discovery to go idle. */
        const val GOODBYE_MS = 1_000L
    }
}
