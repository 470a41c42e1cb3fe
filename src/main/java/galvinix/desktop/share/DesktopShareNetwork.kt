/*
 * Polls the chosen address on a daemon thread at a fixed delay and calls the watcher only when it
 * differs from the last one seen.
 */
package galvinix.desktop.share

import galvinix.app.share.ShareNetwork
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Which address to listen on and advertise, polled so that a change is
 * reported to the watcher.
 */
class DesktopShareNetwork(
    private val look: () -> Chosen = AddressChoice::now,
    private val everyMs: Long = 10_000,
) : ShareNetwork {
    /**
     * Anything look throws reads as no address.
     */
    fun current(): Chosen? = runCatching(look).getOrNull()

    override fun address() = current()?.address

    override fun watch(onChange: () -> Unit): AutoCloseable {
        val timer =
            Executors.newSingleThreadScheduledExecutor { task -> Thread(task, "share-network").apply { isDaemon = true } }
        // Taken before scheduling, so only later changes fire; a change to or from null counts
        // too.
        var last = address()
        timer.scheduleWithFixedDelay(
            {
                val now = address()
                if (now != last) {
                    last = now
                    // A throwing watcher is swallowed, since an exception would stop the scheduled
                    // task from repeating.
                    runCatching(onChange)
                }
            },
            everyMs,
            everyMs,
            TimeUnit.MILLISECONDS,
        )
        return AutoCloseable { timer.shutdownNow() }
    }
}
