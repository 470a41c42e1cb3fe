package galvinix.desktop.share

import galvinix.app.share.ShareAwake
import galvinix.app.share.ShareLog

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary

import java.util.concurrent.CountDownLatch

/**
 * While a folder is being shared, Windows stops sleeping. `SetThreadExecutionState` is a flag said
 * once and unsaid by the same thread, so it lives on a thread of its own and the machine is allowed
 * to sleep again when this sharing stops.
 */
class WindowsShareAwake(
    private val power: (Int) -> Int,
    private val log: (String) -> Unit,
) : ShareAwake {

    private var holding: Holding? = null

    private class Holding(val thread: Thread, val released: CountDownLatch)

    @Synchronized
    override fun hold() {
        /**
         * A second hold while holding is a no-op; one release undoes it.
         */
        if (holding != null) return
        val released = CountDownLatch(1)
        /**
         * A daemon thread, so a hold never keeps the JVM from exiting.
         */
        val thread = Thread(
            {
                val before = power(ES_CONTINUOUS or ES_SYSTEM_REQUIRED)
                // 0 means SetThreadExecutionState failed, and a failed call has not kept the machine
                // awake: sharing still works, and the reason has to reach the log.
                if (before == 0) log(ShareLog.notKeptAwake("Windows refused SetThreadExecutionState"))
                // An interrupt also falls through, so the flags are cleared either way.
                try { released.await() } catch (_: InterruptedException) {}
                // ES_CONTINUOUS alone clears the flags set before.
                power(ES_CONTINUOUS)
            },
            "share-awake",
        ).apply { isDaemon = true }
        holding = Holding(thread, released)
        thread.start()
    }

    @Synchronized
    override fun release() {
        val h = holding ?: return
        holding = null
        h.released.countDown()
        // Waits at most 2 seconds for the thread to clear the flags, then returns anyway.
        h.thread.join(2_000)
    }

    private interface Kernel32 : StdCallLibrary {
        fun SetThreadExecutionState(esFlags: Int): Int
    }

    /**
     * ES_CONTINUOUS as Int.MIN_VALUE is the bit pattern 0x8000_0000, the top bit of the 32-bit
     * flags.
     */
    companion object {
        /** Continuous: the state stays in force until a call like this one undoes it. */
        const val ES_CONTINUOUS = Int.MIN_VALUE

        /** The system keeps running; the display may still sleep. */
        const val ES_SYSTEM_REQUIRED = 0x0000_0001

        private val kernel32 by lazy { Native.load("kernel32", Kernel32::class.java) }

        fun setThreadExecutionState(flags: Int): Int = kernel32.SetThreadExecutionState(flags)
    }
}
