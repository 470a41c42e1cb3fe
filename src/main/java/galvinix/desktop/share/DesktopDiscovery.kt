package galvinix.desktop.share

import galvinix.app.share.FoundLibrary
import galvinix.app.share.ShareAnnounce
import galvinix.app.share.ShareAnnouncer
import galvinix.app.share.ShareLog
import galvinix.app.share.ShareNetwork

import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Finds libraries announced on the local network over mDNS and announces this one.
 *
 * Searching runs while `wanted` is true and the network has an address. Every responder is opened, used and closed
 * on a single-thread worker, one for announcing and one for searching, so steps on the same responder never overlap.
 */
class DesktopDiscovery(
    private val mdns: MdnsOpener,
    private val network: ShareNetwork,
    wanted: Flow<Boolean>,
    own: Flow<String?>,
    scope: CoroutineScope,
    private val log: (String) -> Unit = {},
    /** How long to wait before searching again after the search responder could not be opened. */
    private val retryMs: Long = 10_000,
) : ShareAnnouncer, AutoCloseable {
    private val announcing = Worker("mdns-announce")
    private val looking = Worker("mdns-search")

    private class Seen(
        val attributes: Map<String, String>,
        val addresses: List<InetAddress>,
        val port: Int,
    )

    private val running = MutableStateFlow(false)
    private val seen = MutableStateFlow<Map<String, Seen>>(emptyMap())

    /** Whether a search is running right now. */
    val searching: StateFlow<Boolean> = running.asStateFlow()

    /** The libraries heard on the network, sorted by name, then by id. */
    val found: StateFlow<List<FoundLibrary>> = combine(seen, own.distinctUntilChanged()) { answers, mine ->
        answers
            .mapNotNull { (name, s) -> ShareAnnounce.found(name, s.attributes, s.addresses, s.port, mine) }
            .sortedWith(compareBy<FoundLibrary, String>(String.CASE_INSENSITIVE_ORDER) { it.name }.thenBy { it.id })
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    // Search while wanted and there is an address; a new value of either cancels the running search.
    private val searches: Job = scope.launch {
        wanted.distinctUntilChanged().collectLatest { on ->
            if (on) addresses().collectLatest { at -> at?.let { search(it) } }
        }
    }

    /**
     * The current network address, again on every network change. An address that cannot be read is sent as `null`.
     */
    private fun addresses(): Flow<InetAddress?> = callbackFlow {
        // The current address is sent first, then again on every network change.
        send(runCatching { network.address() }.getOrNull())
        val watch = network.watch {
            trySend(runCatching { network.address() }.getOrNull())
        }
        awaitClose { runCatching { watch.close() } }
    }.distinctUntilChanged()

    override fun announce(name: String, id: String, port: Int, address: InetAddress?): AutoCloseable {
        val at = address ?: network.address() ?: return AutoCloseable {}
        val withdrawn = AtomicBoolean()

        // Set on the announcing worker, read there again when the announcement is withdrawn.
        val responder = Ref.ObjectRef<Mdns?>()
        // If the handle is closed before this task runs, nothing is opened, so a withdrawn
        // announcement never registers.
        announcing.run {
            if (withdrawn.get()) return@run
            try {
                val m = mdns.open(at).also { responder.element = it }
                m.register(ShareAnnounce.label(name), port, mapOf("id" to id, "v" to "1"))
            } catch (e: Exception) {
                log(ShareLog.notAnnounced(e))
            }
        }

        return AutoCloseable {
            // Only the first close queues the withdrawal, so closing twice closes the responder
            // once.
            if (withdrawn.compareAndSet(false, true)) {
                // Queued on the same worker after the opening task, so it sees the responder that
                // task stored, or null if opening failed or was skipped.
                announcing.run {
                    responder.element?.let { runCatching { it.close() } }
                    responder.element = null
                }
            }
        }
    }

    /** Browses from [at] until cancelled; if the responder cannot be opened, tries again after [retryMs]. */
    private suspend fun search(at: InetAddress) {
        while (true) {
            val heard = Heard()
            val opened = CompletableDeferred<Boolean>()
            val responder = Ref.ObjectRef<Mdns?>()
            val over = AtomicBoolean()
            looking.run {
                // The search was cancelled before this task ran, so nothing is opened and the
                // retry loop sees a failure.
                if (over.get()) {
                    opened.complete(false)
                    return@run
                }
                opened.complete(
                    try {
                        val m = mdns.open(at).also { responder.element = it }
                        m.browse(heard)
                        true
                    } catch (e: Exception) {
                        false
                    }
                )
            }
            try {
                // When opening failed, this falls through to the finally block and then waits
                // [retryMs] before trying again.
                if (opened.await()) {
                    running.value = true
                    // Browsing goes on until the search is cancelled.
                    awaitCancellation()
                }
            } finally {
                // Stop the listener before clearing [seen], so a late answer cannot add an entry
                // after it is emptied.
                heard.stop()
                over.set(true)
                // Runs after the opening task on the same worker, so a responder opened after
                // cancellation is still closed.
                looking.run {
                    responder.element?.let { runCatching { it.close() } }
                    responder.element = null
                }
                seen.value = emptyMap()
                running.value = false
            }
            // Only reached when opening failed; after a successful open, awaitCancellation never
            // returns normally.
            delay(retryMs)
        }
    }

    private inner class Heard : Mdns.Heard {
        private val lock = Any()
        private var stopped = false

        override fun resolved(
            name: String,
            attributes: Map<String, String>,
            addresses: List<InetAddress>,
            port: Int,
        ) {
            synchronized(lock) {
                if (stopped) return

                // Keep what was heard before where the new answer leaves it out.
                seen.update { all ->
                    val before = all[name]
                    // For example, an answer with no addresses and port 0 keeps the earlier
                    // addresses and port. With no earlier entry, the port stays as given.
                    all + (name to Seen(
                        attributes = if (attributes["id"].isNullOrBlank() && before != null) before.attributes else attributes,
                        addresses = addresses.ifEmpty { before?.addresses.orEmpty() },
                        port = if (port > 0) port else before?.port ?: port,
                    ))
                }
            }
        }

        override fun removed(name: String) = synchronized(lock) {
            // Answers arriving after [stop] are ignored, so a finished search leaves [seen] empty.
            if (!stopped) seen.update { it - name }
        }

        fun stop() = synchronized(lock) { stopped = true }
    }

    fun awaitIdle(maxMs: Long): Boolean {
        // Both workers share one time budget.
        val end=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(maxMs)
        // `and` always evaluates both sides, so the search worker is waited for even when the
        // announcing worker timed out. Its budget is what is left, possibly zero.
        return announcing.awaitIdle(maxMs) and looking.awaitIdle(
            TimeUnit.NANOSECONDS.toMillis(end-System.nanoTime())
            )
    }

    /**
     * Stops searching. Announcements are withdrawn by closing the handles [announce] returned.
     */
    override fun close() {
    // Waits at most one second; cancelling runs the search's finally block, which queues the
    // responder close.
    runBlocking { withTimeoutOrNull (1000) { searches.cancelAndJoin() } }
}

    /**
     * Runs tasks one at a time on a daemon thread and counts the ones not yet finished.
     */
     internal class Worker(name : String){
        private val pending = AtomicInteger()
        private val lock = Object()
        /**
         * A daemon thread does not keep the JVM running after the app exits.
         */
        private val thread = Executors.newSingleThreadExecutor { r -> Thread(r, name).apply { isDaemon = true } }

        fun run(task: () -> Unit) {
        // Counted before queuing, so [awaitIdle] cannot see zero while a task is queued but not
        // yet run.
        pending.incrementAndGet()
        thread.execute {
            try {
                task()
            } finally {
                // Wake [awaitIdle] once nothing is pending.
                if (pending.decrementAndGet() == 0) synchronized(lock) { lock.notifyAll() }
                }
        }
        }

        fun awaitIdle(maxMs: Long): Boolean {
        val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(maxMs)
        synchronized(lock) {
        while (pending.get() > 0) {
        val left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime())
        // Less than a millisecond left truncates to 0, and wait(0) would block with no limit, so
        // this returns first.
        if (left <= 0) return false
        lock.wait(left)
        }
        return true
        }
        }
    }
}
