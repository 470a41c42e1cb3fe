/*
 * Runs at most one share at a time: start builds a ShareServer on the network's address, opens the
 * source with the server's address, serves, announces and calls wake().hold(), and halt undoes
 * these in turn. A Mutex orders start, stop, rename, newCode and address changes, and live and
 * watch are only touched while it is held. state reports the running share and its listener count;
 * note reports why a switched-on share is not running. The network watch outlives each share and
 * is closed only by stop.
 */
package galvinix.app.share

import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shares this computer's library: serves it over HTTPS on the network's address, announces it,
 * keeps the computer awake and follows the address while it runs. [log] takes the log lines.
 * The switch is stored: turning sharing off stores it off, the program's end leaves it on.
 */
class SharingEngine(
    private val store: ShareStore,
    private val sources: ShareSourceFactory,
    private val network: () -> ShareNetwork,
    private val wake: () -> ShareAwake,
    private val announcer: ShareAnnouncer,
    private val log: (String) -> Unit,
    private val scope: CoroutineScope,
    private val ports: IntRange,
) {
    private val _state = MutableStateFlow(IDLE)
    val state: StateFlow<ShareState> = _state.asStateFlow()

    private val _note = MutableStateFlow<ShareNote?>(null)

    /** Why sharing does not run although it is switched on. */
    val note: StateFlow<ShareNote?> = _note.asStateFlow()

    /** What runs while the library is served. */
    private class Live(val address: InetAddress, val server: ShareServer, val source: ShareSource, var announced: AutoCloseable)

    private val lock = Mutex()
    private var live: Live? = null
    private var watch: AutoCloseable? = null

    /** Starts sharing, or starts it [again] on the address the network has now; true when it runs. */
    suspend fun start(again: Boolean): Boolean = lock.withLock {
        // Without again a running share is left alone; with again, or with nothing running, any
        // old share is halted below and a new one is built.
        if (live != null && !again) return true
        store.setEnabled(true)
        // The watch is made once and kept across restarts; each change launches moved in scope,
        // outside the lock held here.
        if (watch == null) watch = network().watch { scope.launch { moved() } }
        // A running share ends with LEFT_NETWORK, so its listeners get that end; with nothing live
        // this does nothing.
        halt(ShareEnd.LEFT_NETWORK)
        // The switch stays stored on and the watch stays open, so moved starts the share once an
        // address appears.
        val address = network().address() ?: run {
            _note.value = ShareNote.NO_NETWORK
            return false
        }
        val id = store.libraryId()
        // Called for its effect: a first code is made now if none exists.
        store.access()
        val name = store.name.first()
        val server = try {
            // The count changes only while state is running, so a stream closing after halt cannot
            // put a stale count into IDLE.
            ShareServer(address, ports, store.identity(), store, id, log) { n -> _state.update { if (it.running) it.copy(listeners = n) else it } }
        } catch (e: Exception) {
            return failed(e)
        }
        server.name = name
        val source = try {
            // The source is given the server's changed, so a change it reports raises the revision
            // the event streams send.
            sources.open(id, ShareAddress(address.hostAddress, server.port), name, server::changed)
        } catch (e: Exception) {
            // The bound server is closed again when the source fails, so its port is given back.
            server.close(ShareEnd.TURNED_OFF)
            return failed(e)
        }
        // Running before the server takes its first listener, so that the count misses none.
        _state.value = ShareState(true, address.hostAddress, server.port, 0)
        server.serve(source)
        // A failed announcement does not stop the share; an empty AutoCloseable takes its place,
        // so halt closes it the same way.
        val announced = runCatching { announcer.announce(name, id, server.port, address) }.getOrElse { AutoCloseable {} }
        live = Live(address, server, source, announced)
        wake().hold()
        _note.value = null
        log(ShareLog.started(address.hostAddress, server.port))
        true
    }

    /** Stops sharing; unless [quitting], the switch is stored off. */
    suspend fun stop(quitting: Boolean = false, end: ShareEnd = ShareEnd.TURNED_OFF) {
        // Closing the watch first means no later address change can restart the share.
        lock.withLock {
            watch?.let { runCatching { it.close() } }
            watch = null
            halt(end)
        }
        if (!quitting) store.setEnabled(false)
    }

    suspend fun rename(name: String) {
        store.setName(name)
        lock.withLock {
            val l = live ?: return
            // Read back from the store, so the server and the announcement use the name as the
            // store kept it.
            val now = store.name.first()
            l.server.name = now
            runCatching { l.announced.close() }
            // The old announcement is closed before the new one is made, and changed makes
            // listeners fetch the library again with the new name.
            l.announced = runCatching { announcer.announce(now, store.libraryId(), l.server.port, l.address) }.getOrElse { AutoCloseable {} }
            l.server.changed()
        }
    }

    /** A new code; the listeners that paired with the old one need the new one. */
    suspend fun newCode() {
        // A new code with no tokens refuses every paired listener at once; changed wakes the event
        // streams, which then find their token gone and end.
        store.saveAccess(ShareAccessState(ShareCode.new(), emptySet()))
        lock.withLock { live?.server?.changed() }
    }

    fun clearNote() {
        _note.value = null
    }

    /** The network's address changed: gone, sharing pauses; another, sharing moves there. */
    private suspend fun moved() {
        // Read outside the lock and checked again inside it, since a stop or a start may run in
        // between.
        val now = network().address()
        if (now == null) {
            lock.withLock {
                // Nothing to do after stop, which sets watch to null, or when nothing runs.
                if (watch == null || live == null) return
                halt(ShareEnd.LEFT_NETWORK)
            }
            _note.value = ShareNote.LEFT_NETWORK
        } else if (lock.withLock { watch != null && live?.address != now }) {
            start(true)
        }
    }

    private fun failed(e: Exception): Boolean {
        log(ShareLog.notStarted(e))
        _note.value = ShareNote.FAILED
        return false
    }

    private fun halt(end: ShareEnd) {
        // live is cleared first; failures closing the announcement or the source are ignored, so
        // the later steps still run.
        val l = live ?: return
        live = null
        runCatching { l.announced.close() }
        l.server.close(end)
        runCatching { l.source.close() }
        // Pairs with the hold in start; the early return above means release is never called when
        // nothing runs.
        wake().release()
        _state.value = IDLE
        log(ShareLog.stopped(end))
    }

    companion object {
        /** The ports a share takes, the first free one. */
        val PORTS = 47823..47834

        private val IDLE = ShareState(false, "", 0, 0)
    }
}
